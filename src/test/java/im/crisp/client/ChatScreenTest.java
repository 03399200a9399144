package im.crisp.client;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    @Test
    public void openingTheChatJoinsASessionAndShowsTheScreen() throws Exception {
        ActivityController<ChatActivity> chat = Harness.openChat();
        ChatActivity activity = chat.get();
        Harness.waitFor(() -> Harness.shown(activity, R.id.crisp_edittext_compose));
        assertTrue(Harness.shown(activity, R.id.crisp_fragment_messages));
    }
}
