/*
 * Robolectric tests cover the layers under the chat screen: EventDecoder turning socket JSON into
 * event objects; DataCache grouping, pending state and read state across reloads from disk; and
 * MarkdownRenderer spans. Payloads are written with single quotes, and decode swaps them for
 * double quotes before parsing, so no string value in them may contain an apostrophe. Malformed
 * events decode to null rather than throwing.
 */
package im.crisp.client;

import android.graphics.Color;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.widget.TextView;

import im.crisp.client.internal.cache.DataCache;
import im.crisp.client.internal.content.FileContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.data.ActionEvent;
import im.crisp.client.internal.data.ArticleSearched;
import im.crisp.client.internal.data.ConnectionEvent;
import im.crisp.client.internal.data.MessageReceived;
import im.crisp.client.internal.data.SessionStatus;
import im.crisp.client.internal.event.EventDecoder;
import im.crisp.client.internal.markdown.MarkdownRenderer;
import im.crisp.client.internal.model.Message;

import io.noties.markwon.core.spans.CodeSpan;
import io.noties.markwon.core.spans.LinkSpan;
import io.noties.markwon.core.spans.StrongEmphasisSpan;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * A session payload shared by two tests. Its status type maps to SessionStatus.Type.DEAD, and
     * its date is epoch milliseconds read back through getTime.
     */
    private static final String JOINED = "{'session_id':'session_0a1b','status':{'type':'dead','date':1700000000000},"
            + "'email_invalid':true,'warn_reply':false,'blocked':false,'closed':false,'typing':false,"
            + "'settings':{'allow_compose_preview':true,'allow_file_upload':false}}";

    @Test
    public void eventsDecodeAsTheStubSendsThemAndMalformedOnesGiveNull() throws Exception {
        ConnectionEvent joined = decode(JOINED, ConnectionEvent.class);
        assertEquals("session_0a1b", joined.getId());
        assertEquals(SessionStatus.Type.DEAD, joined.getStatus().getType());
        assertEquals(1700000000000L, joined.getStatus().getDate().getTime());
        // The settings flags are public fields read directly; here preview is on and upload is
        // off.
        assertTrue(joined.isEmailInvalid() && joined.settings.allowComposePreview && !joined.settings.allowFileUpload);

        Message file = decode("{'message':{'fingerprint':1700000000000001,'type':'file','from':'operator',"
                + "'content':{'name':'photo.png','type':'image/png','url':'http://127.0.0.1:9/files/ab/photo.png'},"
                + "'timestamp':1700000000000,'user':{'user_id':'op-alice','nickname':'Alice',"
                + "'avatar':'http://127.0.0.1:9/avatars/op-alice.png'},'read':false,'preview':null}}",
                MessageReceived.class).getMessage();
        assertEquals(1700000000000001L, file.getId());
        // An operator file message is notifiable, and its URL is parsed into an object that prints
        // back unchanged.
        assertTrue(file.getType() == Message.Type.FILE && file.isFromOperator() && file.isNotifiable());
        assertEquals("op-alice", file.getUser().getUserId());
        FileContent content = (FileContent) file.getContent();
        assertEquals("photo.png", content.getName());
        assertEquals("http://127.0.0.1:9/files/ab/photo.png", content.getUrl().toString());

        ActionEvent upload = decode("{'id':'k3x9a','resource':'http://127.0.0.1:9/files/t0/a.txt',"
                + "'signed':'http://127.0.0.1:9/upload/t0','limit':10485760,'allowed':true}", ActionEvent.class);
        assertEquals("k3x9a", upload.getId());
        assertEquals("http://127.0.0.1:9/upload/t0", upload.getSigned().toString());
        assertTrue(upload.isAllowed() && upload.getLimit() == 10485760);
        // A refused upload carries null resource and signed URLs, which decode to null instead of
        // failing.
        ActionEvent refused = decode("{'id':'k3x9a','resource':null,'signed':null,'limit':10485760,'allowed':false}",
                ActionEvent.class);
        assertTrue(!refused.isAllowed() && refused.getSigned() == null);

        ArticleSearched searched = decode("{'query':'password','results':[{'title':'Reset your password',"
                + "'locale':'en','slug':'reset-password'}]}", ArticleSearched.class);
        assertEquals(1, searched.getArticles().size());
        assertEquals("reset-password", searched.getArticles().get(0).getSlug());
        // An empty results array gives an empty list, not null.
        assertTrue(decode("{'query':'zz','results':[]}", ArticleSearched.class).getArticles().isEmpty());

        // No session id; text content that is not a string; an unknown type; a fingerprint that is no number.
        assertNull(decode("{'status':{'type':'online','date':1}}", ConnectionEvent.class));
        assertNull(decode("{'message':{'fingerprint':1,'type':'text','from':'operator','content':{'text':'x'}}}",
                MessageReceived.class));
        assertNull(decode("{'message':{'fingerprint':1,'type':'sticker','from':'operator','content':'x'}}",
                MessageReceived.class));
        assertNull(decode("{'message':{'fingerprint':'one','type':'text','from':'operator','content':'x'}}",
                MessageReceived.class));
    }

    @Test
    public void theCacheGroupsRunsKeepsVisitorMessagesPendingAndMarksReceiptsRead() throws Exception {
        // A reset and a new website id give an empty cache. setSession must succeed before
        // messages are added.
        Harness.reset();
        Crisp.configure(Harness.app(), Harness.newWebsite());
        DataCache cache = DataCache.getInstance(Harness.app());
        assertTrue(cache.setSession(decode(JOINED, ConnectionEvent.class)));
        Message alice1 = operatorMessage(1, "op-alice");
        Message alice2 = operatorMessage(2, "op-alice");
        Message bruno = operatorMessage(3, "op-bruno");
        // Only the third message is flagged unread, so hasUnreadMessages flips only once it is
        // added.
        bruno.setUnread(true);
        assertTrue(cache.addMessage(alice1) && cache.addMessage(alice2));
        assertFalse(cache.hasUnreadMessages());
        assertTrue(cache.addMessage(bruno));
        assertTrue(cache.hasUnreadMessages());
        // A second message with an existing fingerprint is refused, even as a new object.
        assertFalse(cache.addMessage(operatorMessage(3, "op-bruno")));

        // Read back from disk: only the last of a run keeps its avatar, a new sender opens a group.
        cache.fetchMessages(true);
        // Messages 1 and 2 share a sender: 1 opens the group without an avatar, and 2 closes the
        // run with one. 3 has a new sender, so it opens its own group and keeps its avatar.
        // getOperator follows the latest sender.
        assertTrue(cache.getMessage(1).isNewGroup() && !cache.getMessage(1).isShowAvatar());
        assertTrue(!cache.getMessage(2).isNewGroup() && cache.getMessage(2).isShowAvatar());
        assertTrue(cache.getMessage(3).isNewGroup() && cache.getMessage(3).isShowAvatar());
        assertEquals("op-bruno", cache.getOperator().getUserId());
        // Reading them back leaves no file open
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            cache.fetchMessages(true);
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 50);

        Message visitor = Message.fromContent(new TextContent("  Hello  "));
        // Content that is only whitespace yields no message at all.
        assertNull(Message.fromContent(new TextContent("   ")));
        assertTrue(cache.addMessage(visitor));
        long id = visitor.getId();
        assertTrue(cache.isPending(id) && cache.getPendingMessages().contains(visitor));
        // Handed to the socket: still pending (sent again after a join) until the server confirms it.
        cache.consumePendingMessage(visitor, false);
        assertTrue(cache.isPending(id) && cache.getMessage(id).isSent());
        // Confirmation by the server removes the message from the pending list, but it does not
        // make it read.
        cache.consumePendingMessage(visitor, true);
        assertFalse(cache.isPending(id) || cache.getPendingMessages().contains(visitor));
        assertFalse(cache.getMessage(id).isRead());

        // The call reports true here, and the read flag survives a reload from disk.
        assertTrue(cache.markMessagesRead(Collections.singletonList(id)));
        cache.fetchMessages(true);
        assertTrue(cache.getMessage(id).isRead());
    }

    @Test
    public void markdownGivesBoldLinkSmileyColourAndFormulaSpans() {
        TextView view = new TextView(Harness.app());
        // The input mixes every supported syntax. "costs $5" and a colour token with an invalid
        // colour are left as literal text.
        MarkdownRenderer.create(Harness.app(), view, Color.BLACK, Color.BLUE).setMarkdown(view,
                "**bold** [site](https://example.com) :) $color[#ff0000]{red}$ $math[latex]{x^2}()$ "
                        + "costs $5 $color[nocolor]{y}$");
        Spanned text = (Spanned) view.getText();
        // Markwon pads inline code with no-break spaces.
        assertEquals("bold site :) red \u00a0x^2\u00a0 costs $5 $color[nocolor]{y}$", text.toString());
        span(text, StrongEmphasisSpan.class, "bold");
        assertEquals("https://example.com", span(text, LinkSpan.class, "site").getURL());
        span(text, ImageSpan.class, ":)");
        assertEquals(Color.RED, span(text, ForegroundColorSpan.class, "red").getForegroundColor());
        span(text, CodeSpan.class, "\u00a0x^2\u00a0");
        // No character style at all may start from "costs" onward.
        assertEquals(0, text.getSpans(text.toString().indexOf("costs"), text.length(), CharacterStyle.class).length);
    }

    private static <T> T decode(String json, Class<T> type) throws Exception {
        return EventDecoder.decode(new JSONObject(json.replace('\'', '"')), type);
    }

    /**
     * The timestamp is offset by the fingerprint, so time order matches fingerprint order. The
     * nickname repeats the user id.
     */
    private static Message operatorMessage(long fingerprint, String userId) throws Exception {
        return decode("{'message':{'fingerprint':" + fingerprint + ",'type':'text','from':'operator','content':'Hi',"
                + "'timestamp':" + (1700000000000L + fingerprint) + ",'user':{'user_id':'" + userId + "',"
                + "'nickname':'" + userId + "'},'read':false}}", MessageReceived.class).getMessage();
    }

    /**
     * The one span of that type covering exactly that text.
     */
    private static <T> T span(Spanned text, Class<T> type, String covered) {
        // Takes the first span of the type whose covered text equals the given text. fail throws,
        // so the null return is never reached.
        for (T span : text.getSpans(0, text.length(), type)) {
            if (covered.contentEquals(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)))) {
                return span;
            }
        }
        fail("no " + type.getSimpleName() + " on \"" + covered + "\"");
        return null;
    }
}
