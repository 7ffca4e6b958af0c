/*
 * Creating an account opens the profile-filling screen with the new account id in its
 * "myAccountId" extra; logging in again with the same phrase opens the main screen instead.
 */
package coin.crypto.eon.chatClient;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;

import coin.crypto.eon.chatClient.activities.FillProfileInfoActivity;
import coin.crypto.eon.chatClient.activities.MainActivity;

public class LoginTest extends AppTestBase {
    @Test
    public void createsAccountThenLogsIn() throws Exception {
        String phrase = newPhrase();
        Intent i = login(phrase, true);
        assertEquals(FillProfileInfoActivity.class.getName(), i.getComponent().getClassName());
        String id = Cryptor.Instance().getMyAccountId();
        assertEquals(id, i.getStringExtra("myAccountId"));
        i = login(phrase, false);
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
    }
}
