/*
 * Exercises ChatPanel in its own 900 by 700 JFrame against the Stub server, with one registered
 * account shared by all tests and a new conversation per test. History is seeded directly through
 * repo.sendMessageStream, and the panel is driven by typing in its text area and clicking its
 * buttons on the event thread. Results are read from the MessageView bubbles and their markdown,
 * from the status line, and from what the server stores, which tests compare with the bubbles once
 * a reply ends. Tests raise Stub.server.pace so replies stream slowly enough to stop, scroll under
 * or time out.
 */
package im.rstg.lc.desktop.ui;

import static im.rstg.lc.desktop.Stub.button;
import static im.rstg.lc.desktop.Stub.edt;
import static im.rstg.lc.desktop.Stub.first;
import static im.rstg.lc.desktop.Stub.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import im.rstg.lc.desktop.Stub;
import im.rstg.lc.desktop.model.ConversationDto;
import im.rstg.lc.desktop.model.MessageDto;
import im.rstg.lc.desktop.repo.ChatRepository;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The chat panel against the stand-in server: load, send, stop, time-out, edit, image, resume, render. */
class ChatJobsTest {
    /**
     * Shared by every test; its account is registered once in start.
     */
    private static ChatRepository repo;
    /**
     * Set before each test, and set again partway through the resume test.
     */
    private String convId;

    @BeforeAll
    static void start() throws Exception {
        // Set before the server and app start, so the read timeout is in place for the tests that
        // pace the server at 5000 and 60000.
        System.setProperty("litechat.readtimeout", "1500");
        Stub.start(16, 2);
        App.initForSmoke();
        repo = App.repo();
        Stub.register(repo, Stub.name(), "secret123");
    }

    @BeforeEach
    void conversation() {
        // Pace goes back to 2 because several tests raise it.
        Stub.server.pace(2);
        convId = repo.createConversation("对话");
    }

    @AfterEach
    void close() {
        Stub.closeWindows();
    }

    /**
     * Builds the panel on the event thread, then waits for the model list to fill, since most
     * tests pick a model or send right after opening.
     */
    private ChatPanel open() throws InterruptedException {
        ConversationDto c = new ConversationDto();
        c.id = convId;
        ChatPanel[] p = {null};
        edt(() -> {
            JFrame f = new JFrame();
            p[0] = new ChatPanel(c, 1.0);
            f.setContentPane(p[0]);
            f.setSize(900, 700);
            f.setVisible(true);
        });
        Stub.await(() -> first(p[0], JComboBox.class, x -> true).getItemCount() > 0, "the model list");
        return p[0];
    }

    private static List<MessageView> bubbles(ChatPanel p) { return Stub.all(p, MessageView.class); }

    private static List<String> texts(ChatPanel p) { return bubbles(p).stream().map(b -> b.markdown).toList(); }

    private static MessageView last(ChatPanel p) {
        List<MessageView> b = bubbles(p);
        return b.get(b.size() - 1);
    }

    /**
     * Text and click run in one event-thread task, so no other event falls between them.
     */
    private static void send(ChatPanel p, String text) {
        edt(() -> { first(p, JTextArea.class, x -> true).setText(text); button(p, "发送").doClick(); });
    }

    private static void awaitIdle(ChatPanel p) throws InterruptedException {
        // Tests treat an enabled send button as the end of a reply, whether it finished, was
        // stopped or timed out.
        Stub.await(() -> button(p, "发送").isEnabled(), "the reply to end");
    }

    /**
     * A limit of 500 holds every message these tests create.
     */
    private List<MessageDto> stored() { return repo.loadMessages(convId, 500).messages; }

    private List<String> storedTexts() { return stored().stream().map(m -> m.content).toList(); }

    @Test
    void loadsTheLast50AtTheBottomAndEarlierAboveThem() throws Exception {
        // 30 exchanges store 60 messages; the panel opens with the latest 50.
        for (int i = 0; i < 30; i++) repo.sendMessageStream(convId, "第" + i + "问", "", false, false, null, null, (k, d) -> {}, new java.net.Socket[1]);
        ChatPanel p = open();
        Stub.await(() -> bubbles(p).size() == 50, "50 bubbles");
        assertTrue(last(p).markdown.contains("第29问"));
        JScrollBar bar = first(p, JScrollPane.class, x -> true).getVerticalScrollBar();
        // Lets layout and scrolling settle before checking that the view sits at the bottom.
        Thread.sleep(500);
        edt(() -> assertEquals(bar.getMaximum(), bar.getValue() + bar.getVisibleAmount(), "the view is at the latest message"));
        assertFalse(p.isBottomButtonVisible());
        edt(() -> button(p, "更早消息").doClick());
        // Earlier messages add the 10 remaining, and the bubbles must then match the stored order
        // exactly.
        Stub.await(() -> bubbles(p).size() == 60, "all 60 bubbles");
        assertEquals(storedTexts(), texts(p));
        Stub.await(() -> status(p).isBlank(), "the hint to clear");
    }

    @Test
    void sendStreamsReasoningAndReplyAndRemembersTheModel() throws Exception {
        ChatPanel p = open();
        edt(() -> {
            // Model 2 is chosen with web search on; its id must be saved as the last model and
            // preselected in a new panel.
            first(p, JComboBox.class, x -> true).setSelectedIndex(2);
            first(p, JCheckBox.class, c -> c.getText().equals("联网搜索")).setSelected(true);
        });
        send(p, "你好 **世界**");
        awaitIdle(p);
        MessageView reply = last(p);
        // The reply must echo the sent markdown and name the model, and web search must produce
        // reasoning that refers to search results.
        assertTrue(reply.markdown.contains("你好 **世界**") && reply.markdown.contains("Nemotron"), reply.markdown);
        assertTrue(reply.reasoningText.contains("参考搜索结果"), reply.reasoningText);
        assertTrue(reply.isReasoningVisible());
        assertEquals(2, stored().size());
        assertEquals("nvidia/nemotron-3-super-120b-a12b:free", App.config().getLastModel());
        ChatPanel again = open();
        assertEquals(2, first(again, JComboBox.class, x -> true).getSelectedIndex(), "the last model is picked");
        Stub.await(() -> bubbles(again).size() == 2, "the history");
        // The reopened panel shows the stored reply, whose reasoning must equal what streamed
        // live.
        assertEquals(reply.reasoningText, last(again).reasoningText, "a reopened reply shows its reasoning");
    }

    @Test
    void stopEndsTheReplyAndASilentServerTimesOut() throws Exception {
        ChatPanel p = open();
        // Pace 30 and a 600-character message make the echo arrive slowly enough to stop partway.
        Stub.server.pace(30);
        send(p, "长".repeat(600));
        Stub.await(() -> last(p).markdown.contains("收到"), "the first delta");
        edt(() -> button(p, "停止").doClick());
        awaitIdle(p);
        // The length is read once idle; 300 ms later it must be unchanged and under 600, so the
        // stream was cut before the full echo.
        int shown = last(p).markdown.length();
        Thread.sleep(300);
        assertEquals(shown, last(p).markdown.length(), "nothing arrives after Stop");
        assertTrue(shown < 600);

        // At pace 5000 the server stays silent past the read timeout, so the time-out hint appears
        // and send is enabled again.
        Stub.server.pace(5000);
        send(p, "慢一点");
        Stub.await(() -> status(p).startsWith("模型响应超时"), "the time-out (hint: " + status(p) + ")");
        assertTrue(button(p, "发送").isEnabled());
    }

    @Test
    void editAndResendReplacesTheMessageAndWhatFollowed() throws Exception {
        // Two exchanges give four bubbles; resending an edited first question must leave only that
        // question and its new reply stored.
        repo.sendMessageStream(convId, "原来的问题", "", false, false, null, null, (k, d) -> {}, new java.net.Socket[1]);
        repo.sendMessageStream(convId, "第二个问题", "", false, false, null, null, (k, d) -> {}, new java.net.Socket[1]);
        ChatPanel p = open();
        Stub.await(() -> bubbles(p).size() == 4, "the history");
        edt(() -> bubbles(p).get(0).onEdit.run());
        assertEquals("原来的问题", first(p, JTextArea.class, x -> true).getText());
        send(p, "改过的问题");
        awaitIdle(p);
        List<MessageDto> msgs = stored();
        assertEquals(2, msgs.size());
        assertEquals("改过的问题", msgs.get(0).content);
        assertTrue(msgs.get(1).content.contains("改过的问题"));
        List<String> held = storedTexts();
        // held is captured once, so each poll compares the bubbles with a fixed snapshot instead
        // of reloading.
        Stub.await(() -> texts(p).equals(held), "the chat to show what the server holds: " + texts(p));
        edt(() -> bubbles(p).get(0).onEdit.run());
        assertEquals("改过的问题", first(p, JTextArea.class, x -> true).getText(), "a second edit starts from the edited text");
    }

    @Test
    void imageGoesOnlyToAVisionModel() throws Exception {
        File png = new File(Stub.home.toFile(), "pic.png");
        // A 4 by 4 RGB PNG in the Stub home directory gives the file chooser a real file to
        // select.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        ChatPanel p = open();
        assertFalse(button(p, "图片").isEnabled(), "the default model takes no image");
        // Model 1 accepts images, which enables the image button.
        edt(() -> first(p, JComboBox.class, x -> true).setSelectedIndex(1));
        assertTrue(button(p, "图片").isEnabled());
        // The chooser opens in a modal dialog, so the click goes through clickLater and the
        // chooser is found in the showing dialog.
        Stub.clickLater(button(p, "图片"));
        JFileChooser fc = Stub.first(Stub.showing(javax.swing.JDialog.class), JFileChooser.class, x -> true);
        edt(() -> { fc.setSelectedFile(png); fc.approveSelection(); });
        Stub.await(() -> status(p).startsWith("已附加图片"), "the attachment");
        send(p, "这是什么");
        awaitIdle(p);
        // The reply must report the MIME type and the file's byte count.
        assertTrue(last(p).markdown.contains("image/png，" + png.length() + " 字节"), last(p).markdown);
    }

    @Test
    void reopeningMidReplyResumesItOnceAndAStalledResumeTimesOut() throws Exception {
        Stub.server.pace(20);
        // A 150-character message at pace 20 keeps the reply streaming on a background thread
        // while the panel opens.
        Thread sender = new Thread(() -> repo.sendMessageStream(convId, "续".repeat(150), "", false, false, null, null, (k, d) -> {}, new java.net.Socket[1]));
        sender.start();
        // A non-null streamingMessageId shows the server has a reply in progress for the panel to
        // pick up.
        Stub.await(() -> repo.loadMessages(convId).streamingMessageId != null, "the reply to start");
        ChatPanel p = open();
        Stub.await(() -> bubbles(p).size() == 2 && last(p).markdown.contains("续续续"), "the resumed stream");
        assertTrue(button(p, "停止").isEnabled());
        // Loading earlier messages mid-resume, then waiting for the sender and for idle, must
        // still leave the bubbles equal to storage, with the resumed reply shown once.
        edt(() -> button(p, "更早消息").doClick());
        sender.join();
        awaitIdle(p);
        Stub.await(() -> status(p).isBlank(), "the hint to clear");
        Thread.sleep(500);
        assertEquals(storedTexts(), texts(p));

        convId = repo.createConversation("卡住");
        new Thread(() -> repo.sendMessageStream(convId, "停".repeat(150), "", false, false, null, null, (k, d) -> {}, new java.net.Socket[1])).start();
        Stub.await(() -> repo.loadMessages(convId).streamingMessageId != null, "the reply to start");
        // The second conversation's reply starts, then the pace jumps to 60000 so the resumed
        // stream stalls until the time-out hint shows.
        Stub.server.pace(60000);
        ChatPanel stalled = open();
        Stub.await(() -> status(stalled).startsWith("模型响应超时"), "the time-out");
        // 2.5 s more, longer than the 1500 read timeout set in start, must add no bubble and keep
        // the hint.
        Thread.sleep(2500);
        assertEquals(2, bubbles(stalled).size());
        assertTrue(status(stalled).startsWith("模型响应超时"));
    }

    @Test
    void repliesRenderMarkdownCopyAndFollowTheBottom() throws Exception {
        ChatPanel p = open();
        // The reply echoes a heading, a task item, a table, a display formula and 40 short
        // paragraphs, enough to scroll.
        String md = "# 标题\n\n- [x] 任务\n\n| 列A | 名称 |\n|---|---|\n| 1 | 2 |\n\n$$\\frac{a}{b}$$\n\n" + "行\n\n".repeat(40);
        Stub.server.pace(15);
        send(p, md);
        Stub.await(() -> last(p).markdown.contains("收到"), "the first delta");
        JScrollBar bar = first(p, JScrollPane.class, x -> true).getVerticalScrollBar();
        // Scrolling to the top mid-stream must show the bottom button and keep the view at 0 for
        // the next 500 ms.
        edt(() -> bar.setValue(0));
        assertTrue(p.isBottomButtonVisible());
        Thread.sleep(500);
        edt(() -> assertEquals(0, bar.getValue(), "a scrolled-up view stays put while the reply streams"));
        awaitIdle(p);
        MessageView reply = last(p);
        JTextPane pane = first(reply, JTextPane.class, t -> t.getText().contains("任务"));
        String text = pane.getText();
        // Rendered text must hold none of the raw heading mark, table rule or TeX command.
        assertFalse(text.contains("# 标题") || text.contains("|---|") || text.contains("\\frac"), text);

        // A right-button press opens the context menu; its copy item is searched in every window,
        // since a popup can sit in a window of its own.
        edt(() -> reply.dispatchEvent(new MouseEvent(reply, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
        JMenuItem[] copy = {null};
        Stub.await(() -> {
            for (Window w : Window.getWindows()) {
                for (JMenuItem i : Stub.all(w, JMenuItem.class)) if ("复制".equals(i.getText()) && i.isShowing()) copy[0] = i;
            }
            return copy[0] != null;
        }, "the copy menu");
        edt(copy[0]::doClick);
        // Copy must put the bubble's raw markdown on the system clipboard.
        assertEquals(reply.markdown, Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        // The back-to-bottom button must hide itself and turn auto-scroll back on.
        edt(() -> button(p, "↓ 回到底部").doClick());
        assertFalse(p.isBottomButtonVisible());
        assertTrue(p.isAutoScrollEnabled());
    }
}
