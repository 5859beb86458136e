/*
 * An undecorated window stacks the login, register and forgot-password panels in a CardLayout
 * under a custom title bar. Each panel gets this frame and calls showLogin, showRegister or
 * showForgot to switch cards.
 */
package im.rstg.lc.desktop.ui;

import im.rstg.lc.desktop.Constants;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.JFrame;
import javax.swing.JPanel;

/** 登录/注册/找回（卡片切换）。自绘标题栏。 */
public class AuthFrame extends JFrame {
    private final CardLayout cards = new CardLayout();
    private final JPanel deck = new JPanel(cards);

    public AuthFrame(String info) {
        setUndecorated(true);
        setTitle("LiteChat");
        Image ico = Ui.loadAppIcon();
        if (ico != null) setIconImage(ico);
        // Closing the auth window ends the whole process.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        setMinimumSize(new Dimension(420, 460));
        LoginPanel lp = new LoginPanel(this, info);
        RegisterPanel rp = new RegisterPanel(this);
        ForgotPanel fp = new ForgotPanel(this);
        deck.add(lp, "login");
        deck.add(rp, "register");
        deck.add(fp, "forgot");

        JPanel content = new JPanel(new BorderLayout());
        content.add(new TitleBar(this, "LiteChat", Constants.DESKTOP_VERSION, Ui.loadSmallAppIcon()), BorderLayout.NORTH);
        content.add(deck, BorderLayout.CENTER);
        setContentPane(content);

        showLogin();
        // pack lays out the children first; setSize then forces 440x560, which stays above the
        // 420x460 minimum.
        pack();
        setSize(440, 560);
        setLocationRelativeTo(null);
    }

    public void showLogin() { cards.show(deck, "login"); }
    public void showRegister() { cards.show(deck, "register"); }
    public void showForgot() { cards.show(deck, "forgot"); }
}
