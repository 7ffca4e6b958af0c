/*
 * Chat contact entry with a display-name fallback and a lower-cased text form.
 */
package coin.crypto.eon.chatClient.objects;

public class Contact
{
	public String accId;
	public String nickname;
	public boolean isGroupChat;
	public boolean inBlackList;

	/**
	 * Nickname, account id and group flag joined by spaces, trimmed and lower-cased; for example
	 * nickname "Bob", id "X1", not a group gives "bob x1 false".
	 */
	@Override
	public String toString()
	{
		return (nickname+" "+accId+" "+Boolean.toString(isGroupChat)).trim().toLowerCase();
	}

	/**
	 * Falls back to the account id when the nickname is null, empty or only whitespace.
	 */
	public String getDisplayName()
	{
		return (nickname==null || nickname.trim().isEmpty())? accId : nickname;
	}

	public String secretPhrase;
}
