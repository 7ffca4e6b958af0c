/*
 * Holds account settings; useTwoFactorAuth is a single numeric field.
 */
package coin.crypto.eon.chatClient.objects;

public class AccountSettings
{
	public long useTwoFactorAuth;
}
