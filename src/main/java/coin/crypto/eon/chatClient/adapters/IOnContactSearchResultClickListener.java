/*
 * Callback for a search row's button, asking to add or remove that result.
 */
package coin.crypto.eon.chatClient.adapters;

import coin.crypto.eon.chatClient.objects.AccountSearchResult;

public interface IOnContactSearchResultClickListener {

    void  onClickAdd(AccountSearchResult csr);

    void  onClickRemove(AccountSearchResult csr);

}
