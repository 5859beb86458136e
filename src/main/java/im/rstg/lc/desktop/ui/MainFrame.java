/*
 * Hosts the signed-in window: an undecorated frame with a custom TitleBar and a split pane. The
 * left side holds the conversation list, the signed-in user label and six action buttons; the
 * right side shows either a placeholder or the ChatPanel of the selected conversation. Selecting a
 * list entry opens it, while create, delete and refresh all end in reloadConversations, which
 * refills the shared list model and restores the selection. Repository calls go through Async.run;
 * their failures raise an error dialog or, when the server cannot be reached, return to the login
 * card.
 */
package im.rstg.lc.desktop.ui;

import im.rstg.lc.desktop.Constants;
import im.rstg.lc.desktop.model.ConversationDto;
import im.rstg.lc.desktop.net.AuthExpiredError;
import im.rstg.lc.desktop.util.Async;
import im.rstg.lc.desktop.util.Theme;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/** 主窗体：左栏对话列表 + 用户区 + 动作；右侧为当前对话窗体内面板。 */
public class MainFrame extends JFrame {
    /**
     * Read once when the frame is built; field initializers run in order, so it is set before
     * userLabel uses it.
     */
    private final double scale = App.config().getFontScale();
    private final DefaultListModel<ConversationDto> model = new DefaultListModel<>();
    private final JList<ConversationDto> list = new JList<>(model);
    private final JPanel right = new JPanel(new BorderLayout());
    private final JLabel userLabel = Ui.dim("", scale);

    public MainFrame() {
        // The system decoration is removed; the TitleBar added below takes its place.
        setUndecorated(true);
        setTitle("LiteChat 桌面版 v" + Constants.DESKTOP_VERSION);
        java.awt.Image icon = Ui.loadAppIcon();
        if (icon != null) setIconImage(icon);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(820, 560));
        setSize(1040, 700);
        setLocationRelativeTo(null);

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, buildLeft(), right);
        split.setDividerLocation(280);
        split.setContinuousLayout(true);
        JPanel root = new JPanel(new BorderLayout());
        root.add(new TitleBar(this, "LiteChat", Constants.DESKTOP_VERSION,
                Ui.loadSmallAppIcon()), BorderLayout.NORTH);
        root.add(split, BorderLayout.CENTER);
        setContentPane(root);

        // Bound at WHEN_IN_FOCUSED_WINDOW so the keys work whichever child has focus. F11 restores
        // NORMAL when either axis is maximized, because MAXIMIZED_BOTH combines the horizontal and
        // vertical bits; otherwise it maximizes both.
        javax.swing.InputMap im = root.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
        javax.swing.ActionMap am = root.getActionMap();
        im.put(KeyStroke.getKeyStroke("ESCAPE"), "lc-close");
        im.put(KeyStroke.getKeyStroke("F11"), "lc-max");
        am.put("lc-close", new javax.swing.AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) { MainFrame.this.dispose(); }
        });
        am.put("lc-max", new javax.swing.AbstractAction() {
            @Override public void actionPerformed(ActionEvent e) {
                MainFrame.this.setExtendedState((MainFrame.this.getExtendedState()
                        & Frame.MAXIMIZED_BOTH) != 0 ? Frame.NORMAL : Frame.MAXIMIZED_BOTH);
            }
        });

        right.setBackground(Theme.BG);
        right.add(placeholder(), BorderLayout.CENTER);

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFont(Theme.font(scale));
        list.setCellRenderer(new ConversationCell(scale));
        list.setFixedCellHeight(62);
        list.setBackground(Theme.PANEL);
        list.setSelectionBackground(Theme.PANEL);
        // Adjusting events are skipped so a selection opens its chat once, after it settles; a
        // cleared selection reaches openSelected as null and is ignored there.
        list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) openSelected();
        });

        refreshUser();
        reloadConversations();
    }

    private JPanel buildLeft() {
        JPanel left = new JPanel(new BorderLayout());
        left.setBackground(Theme.PANEL);
        left.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER));

        JPanel head = new JPanel(new BorderLayout());
        head.setOpaque(false);
        head.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
        JLabel brand = new JLabel("LiteChat");
        brand.setFont(Theme.font(scale).deriveFont(Font.BOLD, (float) (17 * scale)));
        brand.setForeground(Theme.PRIMARY);
        head.add(brand, BorderLayout.WEST);
        JButton plus = Ui.plain("＋", scale);
        plus.setToolTipText("新建对话");
        plus.addActionListener(e -> newConversation());
        head.add(plus, BorderLayout.EAST);
        left.add(head, BorderLayout.NORTH);

        JScrollPane scroll = new JScrollPane(list);
        scroll.setBorder(null);
        left.add(scroll, BorderLayout.CENTER);

        JPanel foot = new JPanel();
        foot.setOpaque(false);
        foot.setLayout(new BoxLayout(foot, BoxLayout.Y_AXIS));
        foot.setBorder(BorderFactory.createEmptyBorder(8, 12, 12, 12));
        userLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        foot.add(userLabel);
        foot.add(Box.createVerticalStrut(8));

        // Three rows of two, filled in the order added: delete/refresh, profile/settings,
        // update/logout. Capping the maximum height at the preferred height stops the vertical
        // BoxLayout from stretching the buttons.
        JPanel grid = new JPanel(new GridLayout(3, 2, 6, 6));
        grid.setOpaque(false);
        JButton del = Ui.plain("删除", scale);
        JButton refresh = Ui.plain("刷新", scale);
        JButton profile = Ui.plain("个人中心", scale);
        JButton settings = Ui.plain("设置", scale);
        JButton update = Ui.plain("更新", scale);
        JButton logout = Ui.plain("退出", scale);
        del.addActionListener(e -> deleteSelected());
        refresh.addActionListener(e -> reloadConversations());
        profile.addActionListener(e -> new ProfileDialog(this, this::doLogout).setVisible(true));
        settings.addActionListener(e -> new SettingsDialog(this).setVisible(true));
        update.addActionListener(e -> new UpdateDialog(this).setVisible(true));
        logout.addActionListener(e -> {
            if (Ui.confirm(this, "确定退出登录？")) doLogout();
        });
        grid.add(del);
        grid.add(refresh);
        grid.add(profile);
        grid.add(settings);
        grid.add(update);
        grid.add(logout);
        grid.setAlignmentX(Component.LEFT_ALIGNMENT);
        grid.setMaximumSize(new Dimension(Integer.MAX_VALUE, grid.getPreferredSize().height));
        foot.add(grid);
        left.add(foot, BorderLayout.SOUTH);
        return left;
    }

    private JPanel placeholder() {
        JPanel p = new JPanel(new BorderLayout());
        p.setBackground(Theme.BG);
        JLabel l = Ui.dim("← 选择或新建一个对话开始聊天", scale);
        l.setHorizontalAlignment(SwingConstants.CENTER);
        p.add(l, BorderLayout.CENTER);
        return p;
    }

    /**
     * Takes the first non-empty of nickname, username and the guest label, so these getters must
     * not return null. The guest suffix depends on the stored user type, not on which name was
     * found.
     */
    private void refreshUser() {
        String name = App.config().getNickname();
        if (name.isEmpty()) name = App.config().getUsername();
        if (name.isEmpty()) name = "游客";
        userLabel.setText("已登录：" + name
                + ("guest".equals(App.config().getUserType()) ? "（游客）" : ""));
    }

    /**
     * The selection is captured before clear, because clearing the model drops it. If the same id
     * is still present it is reselected, which fires the listener and rebuilds its ChatPanel. If
     * it is gone, nothing is selected. If nothing was selected before, the first entry is
     * selected, as on startup.
     */
    private void reloadConversations() {
        Async.run(() -> App.repo().getConversations(), result -> {
            ConversationDto keep = list.getSelectedValue();
            model.clear();
            for (ConversationDto c : result.conversations) model.addElement(c);
            if (keep != null) {
                for (int i = 0; i < model.size(); i++) {
                    if (model.get(i).id.equals(keep.id)) {
                        list.setSelectedIndex(i);
                        return;
                    }
                }
            } else if (!model.isEmpty()) {
                list.setSelectedIndex(0);
            }
        }, err -> {
            // An auth-expiry failure returns here with no dialog and no ping.
            if (err instanceof AuthExpiredError) return;
            // 加载失败时 ping 服务器：ping 成功只提示错误，否则退出登录并回到登录页
            Async.run(() -> { im.rstg.lc.desktop.net.ChatApi.ping(App.config().getToken()); return null; },
                    ok -> showError("加载对话失败：" + LoginPanel.errMsg(err)),
                    err2 -> {
                        // Reached only when the ping also fails: credentials are cleared, and the
                        // login card opens with the expired-session text for AuthExpiredError,
                        // otherwise the server-down text.
                        App.config().logout();
                        App.showAuth(err2 instanceof AuthExpiredError
                                ? Constants.MSG_AUTH_EXPIRED
                                : Constants.MSG_SERVER_DOWN);
                    });
        });
    }

    private void openSelected() {
        ConversationDto sel = list.getSelectedValue();
        if (sel == null) return;
        right.removeAll();
        // A new ChatPanel is built on every open, with the font size saved now; the previous one
        // is discarded by removeAll.
        right.add(new ChatPanel(sel, App.config().getFontScale()), BorderLayout.CENTER);
        right.revalidate();
        right.repaint();
    }

    /**
     * Cancel returns null and aborts; a blank title becomes the default. The reload keeps the
     * previous selection, so the new conversation is only selected when nothing was selected
     * before.
     */
    private void newConversation() {
        String t = JOptionPane.showInputDialog(this, "对话标题（可留空）", "新建对话",
                JOptionPane.PLAIN_MESSAGE);
        if (t == null) return;
        final String title = t.trim().isEmpty() ? "新对话" : t.trim();
        Async.run(() -> App.repo().createConversation(title), sel -> reloadConversations(),
                err -> showError("新建失败：" + LoginPanel.errMsg(err)));
    }

    private void deleteSelected() {
        ConversationDto sel = list.getSelectedValue();
        if (sel == null) return;
        if (!Ui.confirm(this, "确定删除对话「" + sel + "」？")) return;
        Async.run(() -> {
            App.repo().deleteConversation(sel.id);
            return null;
        }, ok -> {
            // Reset before the reload because the deleted conversation cannot be reselected, so
            // the listener would otherwise leave its ChatPanel showing.
            right.removeAll();
            right.add(placeholder(), BorderLayout.CENTER);
            right.revalidate();
            right.repaint();
            reloadConversations();
        }, err -> showError("删除失败：" + LoginPanel.errMsg(err)));
    }

    /**
     * Both callbacks open the login card without a banner, so a failed server logout still leaves
     * this window.
     */
    private void doLogout() {
        Async.run(() -> {
            App.repo().logout();
            return null;
        }, ok -> App.showAuth(null), err -> App.showAuth(null));
    }

    private void showError(String msg) {
        Ui.error(this, msg);
    }
}
