/*
 * Builds the borderless dark main window of a desktop launcher that keeps several server
 * instances, each with its own name, port, file directory and data directory, and lets the user
 * start, restart and stop the service for the selected one. A tab bar changes config's current
 * instance index. loadAndDisplayConfig then copies that instance into the info card and the
 * settings form and hands its port to ServiceManager, so it has to run after every switch and
 * before any start, stop or status check. Starting and stopping run in SwingWorkers that drive a
 * progress card, and each outcome is decided by probing the instance port on localhost; the start
 * button's single listener is swapped between start and restart to match that result.
 * isServiceRunning, startWorker, stopWorker and logBuffer are the state these paths share.
 * Auto-start registration, first-run setup with a guide bubble, adding and deleting instances, and
 * a reusable log viewer fill out the window.
 */
package org.jeecg.desktop.ui;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

import org.jeecg.desktop.Config;
import org.jeecg.desktop.InstanceConfig;
import org.jeecg.desktop.ServiceManager;

/**
 * 主窗口
 * 暗黑主题UI设计
 */
public class MainFrame extends JFrame {
    
    // ========== 暗黑主题配色 ==========
    private static final Color DARK_BG = new Color(30, 30, 30);           // 主背景：深黑色
    private static final Color DARKER_BG = new Color(20, 20, 20);         // 更深背景
    private static final Color CARD_BG = new Color(38, 38, 38);           // 卡片背景
    private static final Color BG_INPUT = new Color(45, 45, 45);          // 输入框背景：深灰
    
    // 强调色（部分按钮使用，突出显示）
    private static final Color ACCENT_BLUE = new Color(0, 120, 215);      // 蓝色（重启按钮）
    private static final Color ACCENT_GREEN = new Color(40, 167, 69);     // 绿色（成功状态/启动按钮）
    private static final Color ACCENT_RED = new Color(220, 53, 69);       // 红色（错误状态）
    
    private static final Color TEXT_PRIMARY = new Color(230, 230, 230);   // 主文字：近白色
    private static final Color TEXT_SECONDARY = new Color(160, 160, 160); // 次文字：中灰
    private static final Color BORDER_COLOR = new Color(60, 60, 60);      // 边框：深灰
    private static final Color BUTTON_BG = new Color(45, 45, 45);         // 按钮背景：深灰
    private static final Color BUTTON_HOVER = new Color(55, 55, 55);      // 悬浮背景
    private static final Color BUTTON_PRESSED = new Color(35, 35, 35);    // 按下背景
    private static final Color DISABLED_BG = new Color(60, 60, 60);       // 禁用背景
    private static final Color PROGRESS_BG = new Color(50, 50, 50);       // 进度条背景
    private static final Color PROGRESS_FOREGROUND = new Color(0, 150, 255); // 进度条前景
    private static final Color HELP_BTN_BG = new Color(0, 100, 180);      // 帮助按钮：深蓝色
    private static final Color HELP_BTN_HOVER = new Color(0, 140, 220);   // 帮助按钮悬浮：亮蓝色
    private static final Color TAB_SELECTED_BG = new Color(0, 100, 180);  // Tab选中背景：深蓝色
    private static final Color TAB_SELECTED_TEXT = Color.WHITE;           // Tab选中文字：白色
    private static final Color TAB_UNSELECTED_BG = new Color(35, 35, 40); // Tab未选中背景
    private static final Color TAB_HOVER_BG = new Color(45, 45, 55);      // Tab悬浮背景
    private static final Color SHADOW_COLOR = new Color(0, 0, 0, 120);    // 阴影颜色
    // 属性
    private Config config;
    /**
     * Does the real work of launching and stopping the app process and of registering auto-start.
     * Its instance port is set by loadAndDisplayConfig and again inside the start worker, so its
     * calls follow the instance currently selected in config.
     */
    private ServiceManager serviceManager;
    
    // UI组件
    private JPanel mainContentPanel;
    private JPanel tabPanel;
    private JPanel cardPanel;
    
    // 自定义标题栏
    private JPanel titleBar;
    private JLabel videoDirLabel;
    private JLabel dataDirLabel;
    private JLabel addressLabel;
    private JLabel autoStartLabel;
    private JLabel instanceNameLabel;  // 实例名称标签
    private JButton startButton;       // 启动服务按钮
    private JButton stopServiceButton; // 停止服务辅助按钮
    private JButton settingsButton;
    private JButton setAutoStartButton;
    private JButton logButton;         // 查看日志按钮（启动失败时显示）
    private JButton deleteInstanceButton; // 删除实例按钮
    private JButton addTabButton;      // 添加实例按钮
    private JTextArea logArea;
    private JDialog logDialog;
    private StringBuilder logBuffer;
    /**
     * Volatile because the start worker reads it on a background thread between stages while other
     * code runs on the event thread. The worker returns early when it is true, and the worker's
     * done() then treats the run as cancelled instead of failed. startService resets it to false
     * before each new run.
     */
    private volatile boolean stopRequested = false; // 停止请求标志
    /**
     * True only during the single re-entrant startService call made after port cleanup. That lets
     * the call skip the cleanup branch even when the port still answers and the user chose to go
     * on. It is cleared straight after the call.
     */
    private boolean portCleanupDone = false;
    
    // 进度条
    private JPanel progressPanel;
    private JProgressBar progressBar;
    private JLabel progressLabel;
    private JLabel statusHintLabel; // 手动启动提示
    private JPanel bottomPanel;
    private JPanel buttonPanel;
    private Timer progressTimer;
    /**
     * Position used by the cycling animation. startProgressAnimation advances it by 2 modulo 30,
     * so it only takes the even values from 0 to 28. isProgressIndeterminate decides whether timer
     * ticks may change the bar; updateProgress clears it so real stage values are not overwritten.
     */
    private int progressValue = 0;
    private boolean isProgressIndeterminate = true;
    private JTextField videoDirField;
    private JTextField portField;
    private JLabel dataDirDisplayLabel;  // 数据目录显示标签
    private JButton browseButton;
    private JButton saveSettingsButton;
    private JButton toggleAutoStartButton;
    private JTextField nameField;  // 实例名称输入框
    private JLabel videoDescLabel;  // 文件目录说明标签
    private JLabel dataDescLabel;   // 数据目录说明标签
    private JLabel portDescLabel;   // 端口号说明标签
    private JLabel autoStartDescLabel; // 开机启动说明标签
    
    // 服务状态
    private boolean isServiceRunning = false;        // 服务是否运行中（启动成功后为true）
    private boolean hasStartupFailed = false;        // 启动是否失败
    /**
     * Non-null while a start or stop task is in flight. Each worker's done() sets its own field
     * back to null. startService and stopService ignore a call while their worker is not done, and
     * restartService polls stopWorker for null to learn that the stop has finished.
     */
    private SwingWorker<Void, String> startWorker;   // 启动任务
    private SwingWorker<Void, Integer> stopWorker;   // 停止任务
    
    // 窗口拖动相关
    private Point mouseDownCompCoords = null;
    
    // Tab相关
    private List<JButton> tabButtons = new ArrayList<>();
    private List<JPanel> tabContainers = new ArrayList<>();
    // 首次配置引导
    private JDialog guideDialog;
    /**
     * Makes the first-run guide bubble appear at most once for the life of this frame, even if
     * showGuideDialog is reached again.
     */
    private boolean guideShown = false;
    private JPanel settingsPanel;
    /**
     * setupUIManager runs before initUI so the global dark defaults are in place when the
     * components are built. loadAndDisplayConfig then fills those components from the current
     * instance. Setup is needed when config is not marked installed, when there is no current
     * instance, or when its file directory is null or empty. In that case the settings card is
     * opened and the guide bubble is scheduled. checkServiceStatus runs last so the start button
     * reflects a live port probe.
     */
    public MainFrame(Config config, ServiceManager serviceManager) {
        this.config = config;
        this.serviceManager = serviceManager;
        this.logBuffer = new StringBuilder();
        
        // 设置全局暗黑主题UI
        setupUIManager();
        
        initUI();
        loadAndDisplayConfig();
        
        // 检查是否需要首次配置（未安装、无实例、或没有配置视频目录）
        InstanceConfig currentInst = config.getCurrentInstance();
        boolean needSetup = !config.isInstalled() || 
                           currentInst == null || 
                           currentInst.getVideoDir() == null || 
                           currentInst.getVideoDir().isEmpty();
        
        if (needSetup) {
            // Deferred to a later event-thread turn so it runs after the constructor has returned.
            // The installed flag is written and saved at once, so only the very first run changes
            // it. A later run with an empty file directory still opens settings.
            SwingUtilities.invokeLater(() -> {
                showSettingsPanel();
                if (!config.isInstalled()) {
                    config.setInstalled(true);
                    config.save();
                }
                // 延迟显示引导气泡
                Timer timer = new Timer(500, e -> {
                    showGuideDialog();
                    ((Timer)e.getSource()).stop();
                });
                timer.setRepeats(false);
                timer.start();
            });
        }
        
        checkServiceStatus();
    }
    
    /**
     * 显示首次配置引导气泡
     */
    private void showGuideDialog() {
        if (guideShown) return;
        
        // 确保设置面板可见
        if (settingsPanel == null || !settingsPanel.isShowing()) {
            return;
        }
        
        // Set before the dialog is built, so any later call stops at the first check.
        guideShown = true;
        
        // 创建引导气泡弹窗
        guideDialog = new JDialog(this, false);
        guideDialog.setUndecorated(true);
        guideDialog.setBackground(new Color(0, 0, 0, 0));
        
        // 气泡主面板
        JPanel mainPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                int width = getWidth();
                int height = getHeight();
                
                // 气泡框参数 - 尖角在右侧，指向"使用说明"按钮
                int rightMargin = 40;  // 右侧边距
                // With the 200-pixel dialog width, arrowTipX is 200 - 40 = 160 and arrowTipY is
                // -10 + 10 = 0. The triangle's tip therefore sits on the dialog's top edge, and
                // its base at tip + 15 lands exactly on bubbleTop = 15, where the rounded body
                // starts and runs to the bottom.
                int bubbleTop = 15;
                int bubbleHeight = height - bubbleTop;
                int arrowTop = -10;
                
                // 计算尖角位置（右侧）
                int arrowTipX = width - rightMargin;
                int arrowTipY = arrowTop + 10;  // 尖角顶点Y
                
                // 三角形尖角（右侧，指向上方按钮）
                Polygon arrow = new Polygon();
                arrow.addPoint(arrowTipX, arrowTipY);  // 尖端（指向上方）
                arrow.addPoint(arrowTipX - 12, arrowTipY + 15);  // 左下
                arrow.addPoint(arrowTipX + 12, arrowTipY + 15);  // 右下
                
                // 绘制气泡背景框
                g2.setColor(new Color(50, 50, 60));
                // The body and the arrow are filled in the same colour, body first, so the two
                // shapes read as one. Both outlines are drawn after both fills so that neither
                // fill covers a border line.
                g2.fillRoundRect(0, bubbleTop, width, bubbleHeight, 12, 12);
                
                // 绘制三角形尖角 - 在气泡框上方
                g2.setColor(new Color(50, 50, 60));
                g2.fillPolygon(arrow);
                
                // 绘制气泡边框
                g2.setColor(new Color(100, 150, 220));
                g2.setStroke(new BasicStroke(1.5f));
                // The outline is inset by one pixel on the right and bottom so the stroke stays
                // inside the component. Only the two slanted sides of the arrow are then stroked,
                // ending at tip + 14, which is just above the body's top edge.
                g2.drawRoundRect(0, bubbleTop, width - 1, bubbleHeight - 1, 12, 12);
                
                // 绘制尖角边框
                g2.drawLine(arrowTipX, arrowTipY, arrowTipX - 12, arrowTipY + 14);
                g2.drawLine(arrowTipX, arrowTipY, arrowTipX + 12, arrowTipY + 14);
                
                g2.dispose();
            }
        };
        
        mainPanel.setLayout(new BorderLayout());
        // The panel gets a fully transparent background, so only what paintComponent draws is
        // seen. The 46-pixel top inset set next clears the 15-pixel arrow strip and leaves padding
        // above the text; 25 on the sides and 20 below keep the content away from the rounded
        // corners.
        mainPanel.setBackground(new Color(0, 0, 0, 0));
        
        // 内容区域 - 顶部留出空间给尖角
        mainPanel.setBorder(BorderFactory.createEmptyBorder(46, 25, 20, 25));
        
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.setBackground(new Color(50, 50, 60));
        
        // 提示文字 - 两行
        JLabel line1 = new JLabel("点这里");
        line1.setFont(new Font("Dialog", Font.BOLD, 20));
        line1.setForeground(Color.WHITE);
        line1.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        JLabel line2 = new JLabel("查看使用说明");
        line2.setFont(new Font("Dialog", Font.BOLD, 20));
        line2.setForeground(new Color(100, 200, 255));
        line2.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        contentPanel.add(line1);
        contentPanel.add(Box.createVerticalStrut(5));
        contentPanel.add(line2);
        
        // 知道了按钮
        JButton knowButton = new JButton("知道了") {
            // Fills a rounded rectangle in a pressed, hover or normal green and then lets the
            // superclass draw the text. Content-area filling is turned off below so the
            // look-and-feel does not paint a square background over this fill, and paintBorder is
            // left empty to drop the default border.
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                Color bgColor;
                if (getModel().isPressed()) {
                    bgColor = new Color(30, 120, 50);
                } else if (getModel().isRollover()) {
                    bgColor = new Color(50, 200, 80);
                } else {
                    bgColor = ACCENT_GREEN;
                }
                
                g2.setColor(bgColor);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                g2.dispose();
                super.paintComponent(g);
            }
            
            @Override
            protected void paintBorder(Graphics g) {
            }
        };
        knowButton.setFont(new Font("Dialog", Font.BOLD, 14));
        knowButton.setForeground(Color.WHITE);
        knowButton.setBackground(ACCENT_GREEN);
        knowButton.setBorder(BorderFactory.createEmptyBorder(8, 30, 8, 30));
        knowButton.setFocusPainted(false);
        knowButton.setContentAreaFilled(false);
        knowButton.setOpaque(false);
        knowButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        knowButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        // Disposing the bubble and setting the field to null lets the focus listener's null check
        // skip the dispose it would otherwise attempt when focus leaves.
        knowButton.addActionListener(e -> {
            guideDialog.dispose();
            guideDialog = null;
        });
        
        contentPanel.add(Box.createVerticalStrut(15));
        contentPanel.add(knowButton);
        
        mainPanel.add(contentPanel, BorderLayout.CENTER);
        guideDialog.setContentPane(mainPanel);
        // The 200-pixel width is the value that both the arrow geometry in paintComponent and the
        // right-alignment below assume. Changing it moves the arrow away from the button.
        guideDialog.setSize(200, 175);
        guideDialog.setAlwaysOnTop(true);
        
        // 定位到设置面板的"使用说明"按钮位置
        // 寻找"使用说明"按钮
        Component helpButton = findHelpButton(settingsPanel);
        // Right-aligns the bubble with the help button. For a button whose right edge is at screen
        // x 700 and bottom at y 300, the dialog is placed at x 500, y 315. The arrow tip then sits
        // 160 pixels in, which is 40 pixels left of the button's right edge and 15 pixels below
        // the button.
        if (helpButton != null && helpButton.isShowing()) {
            Point btnLocation = helpButton.getLocationOnScreen();
            Dimension btnSize = helpButton.getSize();
            
            // 气泡位置 - 尖角指向按钮下方
            int dialogX = btnLocation.x + btnSize.width - 200;  // 气泡右对齐按钮右侧
            int dialogY = btnLocation.y + btnSize.height + 15;  // 在按钮下方15像素
            guideDialog.setLocation(dialogX, dialogY);
        } else {
            // 备用位置：设置面板右上角
            Point settingsLocation = settingsPanel.getLocationOnScreen();
            // Fallback when the button is not found or not showing: the dialog anchors 160 pixels
            // in from the settings panel's right edge and 105 pixels down from its top. The
            // 200-wide bubble then overhangs the panel's right edge by 40 pixels.
            Dimension settingsSize = settingsPanel.getSize();
            int dialogX = settingsLocation.x + settingsSize.width - 160;
            int dialogY = settingsLocation.y + 105;
            guideDialog.setLocation(dialogX, dialogY);
        }
        
        // 添加窗口焦点监听，失去焦点时关闭
        guideDialog.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowLostFocus(WindowEvent e) {
                // The dialog is created non-modal, so the modal check passes and any click outside
                // the bubble closes it.
                if (guideDialog != null && !guideDialog.isModal()) {
                    guideDialog.dispose();
                    guideDialog = null;
                }
            }
        });
        
        // 显示对话框
        guideDialog.setVisible(true);
    }
    
    /**
     * 在设置面板中查找"使用说明"按钮
     */
    private Component findHelpButton(Container container) {
        // Depth-first search for the first JButton whose text equals the help button's label. It
        // recurses into every Container, and JButton is itself a Container, so nested components
        // inside buttons are searched too. It returns null when nothing matches. Renaming
        // createHelpButton's text without changing this literal sends showGuideDialog to its
        // fallback position.
        for (Component comp : container.getComponents()) {
            if (comp instanceof JButton) {
                JButton btn = (JButton) comp;
                if ("使用说明".equals(btn.getText())) {
                    return btn;
                }
            }
            if (comp instanceof Container) {
                Component found = findHelpButton((Container) comp);
                if (found != null) return found;
            }
        }
        return null;
    }
    
    /**
     * 设置全局暗黑主题UI
     */
    private void setupUIManager() {
        // 设置暗黑主题
        UIManager.put("Panel.background", new ColorUIResource(DARK_BG));
        // Writes dark colours into the global UIManager defaults. These apply to components and
        // option panes created after this point anywhere in the application, not only to this
        // frame. Wrapping them in ColorUIResource marks them as look-and-feel defaults, so colours
        // that code sets directly on a component still take precedence.
        UIManager.put("OptionPane.background", new ColorUIResource(DARK_BG));
        UIManager.put("OptionPane.messageForeground", new ColorUIResource(TEXT_PRIMARY));
        UIManager.put("OptionPane.buttonBackground", new ColorUIResource(BUTTON_BG));
        UIManager.put("OptionPane.buttonForeground", new ColorUIResource(TEXT_PRIMARY));
        UIManager.put("Label.foreground", new ColorUIResource(TEXT_PRIMARY));
        UIManager.put("TextField.background", new ColorUIResource(BG_INPUT));
        UIManager.put("TextField.foreground", new ColorUIResource(TEXT_PRIMARY));
        UIManager.put("TextField.caretForeground", new ColorUIResource(TEXT_PRIMARY));
        UIManager.put("TextArea.background", new ColorUIResource(BG_INPUT));
        UIManager.put("TextArea.foreground", new ColorUIResource(TEXT_PRIMARY));
        UIManager.put("ScrollPane.background", new ColorUIResource(DARK_BG));
        UIManager.put("Viewport.background", new ColorUIResource(DARK_BG));
    }
    /**
     * Builds the frame skeleton: the custom title bar on top, then a centre panel holding the
     * instance tab bar above a CardLayout. The CardLayout holds the main view under the name main
     * and the settings form under settings. Closing goes through a confirm dialog because the
     * default close operation does nothing, and a yes answer calls System.exit(0), which ends the
     * whole JVM.
     */
    private void initUI() {
        // 无边框窗口，实现自定义标题栏
        setUndecorated(true);
        setTitle("YOUEDEN.TV");
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // The size is set before createCustomTitleBar and createTabBar run because both read
        // getWidth() for their preferred width, which is 850 at that moment.
        setSize(850, 800);
        setLocationRelativeTo(null);
        getContentPane().setBackground(DARK_BG);
        
        // 关闭窗口时确认退出
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                int result = JOptionPane.showConfirmDialog(
                    MainFrame.this,
                    "确定要退出吗？",
                    "退出",
                    JOptionPane.YES_NO_OPTION
                );
                if (result == JOptionPane.YES_OPTION) {
                    System.exit(0);
                }
            }
        });
        
        // 自定义标题栏
        titleBar = createCustomTitleBar();
        
        // 创建Tab栏
        JPanel tabBar = createTabBar();
        
        // 创建卡片面板
        cardPanel = new JPanel(new CardLayout());
        cardPanel.setBackground(DARK_BG);
        
        // 主显示面板
        mainContentPanel = createMainContentPanel();
        cardPanel.add(mainContentPanel, "main");
        
        // 设置面板
        settingsPanel = createSettingsPanel();
        // createSettingsPanel reads the current instance's name directly, so building the frame
        // expects config to already hold a current instance.
        cardPanel.add(settingsPanel, "settings");
        
        // 默认显示主面板
        ((CardLayout) cardPanel.getLayout()).show(cardPanel, "main");
        
        // 设置布局
        setLayout(new BorderLayout());
        add(titleBar, BorderLayout.NORTH);
        
        // 中央区域包含Tab栏和内容
        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBackground(DARK_BG);
        centerPanel.add(tabBar, BorderLayout.NORTH);
        centerPanel.add(cardPanel, BorderLayout.CENTER);
        add(centerPanel, BorderLayout.CENTER);
        
        // 更新Tab选中状态
        updateTabSelection();
    }
    
    /**
     * 创建自定义标题栏
     */
    private JPanel createCustomTitleBar() {
        // Stands in for the native title bar of this borderless frame: icon and title text on the
        // left, and minimize, maximize/restore and close on the right. Its preferred size is the
        // frame's 850-pixel width by 38, and the one-pixel matte border draws the separator.
        // Dragging it moves the frame through addMouseDragSupport.
        JPanel titleBar = new JPanel(new BorderLayout());
        titleBar.setBackground(DARKER_BG);
        titleBar.setPreferredSize(new Dimension(getWidth(), 38));
        titleBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR));
        
        // 左侧：图标和标题
        JPanel leftPanel = new JPanel(new GridBagLayout());
        leftPanel.setBackground(DARKER_BG);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 10, 0, 5);
        gbc.anchor = GridBagConstraints.CENTER;
        
        // 图标
        JLabel iconLabel = new JLabel("[TV]");
        iconLabel.setFont(new Font("Dialog", Font.BOLD, 14));
        iconLabel.setForeground(TEXT_PRIMARY);
        leftPanel.add(iconLabel, gbc);
        
        // 标题
        JLabel titleLabel = new JLabel("YOUEDEN.TV");
        titleLabel.setFont(new Font("Dialog", Font.BOLD, 14));
        titleLabel.setForeground(TEXT_PRIMARY);
        gbc.insets = new Insets(0, 0, 0, 0);
        leftPanel.add(titleLabel, gbc);
        
        // 右侧：窗口控制按钮
        JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        controlPanel.setBackground(DARKER_BG);
        
        // 最小化按钮
        JButton minButton = createTitleBarButton("-");
        minButton.addActionListener(e -> setState(Frame.ICONIFIED));
        
        // 最大化按钮
        JButton maxButton = createTitleBarButton("□");
        // Toggles between maximized and normal by reading the current extended state, so a window
        // maximized some other way is restored by the first click.
        maxButton.addActionListener(e -> {
            if(getExtendedState() == Frame.MAXIMIZED_BOTH){
                setExtendedState(Frame.NORMAL);
                maxButton.setText("□");
            } else {
                setExtendedState(Frame.MAXIMIZED_BOTH);
                maxButton.setText("□");
            }
        });
        
        // 关闭按钮
        JButton closeButton = createTitleBarButton("X");
        // The borderless frame has no system close button, so this repeats the windowClosing
        // confirmation, including System.exit on yes.
        closeButton.addActionListener(e -> {
            int result = JOptionPane.showConfirmDialog(
                this,
                "确定要退出吗？",
                "退出",
                JOptionPane.YES_NO_OPTION
            );
            if (result == JOptionPane.YES_OPTION) {
                System.exit(0);
            }
        });
        
        controlPanel.add(minButton);
        controlPanel.add(maxButton);
        controlPanel.add(closeButton);
        
        titleBar.add(leftPanel, BorderLayout.WEST);
        titleBar.add(controlPanel, BorderLayout.EAST);
        
        // 拖动支持
        addMouseDragSupport(titleBar);
        
        return titleBar;
    }
    
    /**
     * 创建标题栏按钮
     */
    private JButton createTitleBarButton(String text) {
        // Paints a flat rectangle in a colour chosen by state. The button labelled "X" gets reds
        // on hover and press, while every other label gets greys. Each button's preferred height
        // of 38 matches the title bar, so the hover fill covers the full bar height.
        JButton button = new JButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                Color bgColor;
                if (getModel().isPressed()) {
                    if (text.equals("X")) {
                        bgColor = new Color(200, 50, 50);
                    } else {
                        bgColor = new Color(70, 70, 70);
                    }
                } else if (getModel().isRollover()) {
                    if (text.equals("X")) {
                        bgColor = new Color(180, 40, 40);
                    } else {
                        bgColor = new Color(80, 80, 80);
                    }
                } else {
                    bgColor = DARKER_BG;
                }
                
                g2.setColor(bgColor);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
                super.paintComponent(g);
            }
            
            @Override
            protected void paintBorder(Graphics g) {
            }
        };
        button.setFont(new Font("Dialog", Font.PLAIN, 14));
        button.setForeground(TEXT_SECONDARY);
        button.setBackground(DARKER_BG);
        button.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        button.setPreferredSize(new Dimension(46, 38));
        button.setFocusPainted(false);
        button.setContentAreaFilled(false);
        button.setOpaque(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }
    
    /**
     * 添加鼠标拖动支持
     */
    private void addMouseDragSupport(Component component) {
        // Records the press point in the pressed component's own coordinates. While dragging, it
        // places the frame so that point stays under the cursor: pressing at (120, 10) and
        // dragging to screen (520, 310) moves the frame to (400, 300). The offset is cleared on
        // release, so a drag without a press recorded on this component does nothing.
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                mouseDownCompCoords = e.getPoint();
            }
            
            @Override
            public void mouseReleased(MouseEvent e) {
                mouseDownCompCoords = null;
            }
        });
        
        component.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (mouseDownCompCoords != null) {
                    Point current = e.getLocationOnScreen();
                    setLocation(current.x - mouseDownCompCoords.x, current.y - mouseDownCompCoords.y);
                }
            }
        });
    }
    
    /**
     * 创建Tab栏
     */
    private JPanel createTabBar() {
        // rebuildTabButtons runs here while addTabButton is still null, so its re-append step is
        // skipped. The plus button is added afterwards and therefore ends up after all the tabs.
        tabPanel = new JPanel();
        tabPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
        tabPanel.setBackground(DARKER_BG);
        tabPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR));
        tabPanel.setPreferredSize(new Dimension(getWidth(), 40));
        
        // 重建Tab按钮
        rebuildTabButtons();
        
        // 添加实例按钮（加号）
        addTabButton = createAddTabButton();
        tabPanel.add(addTabButton);
        
        return tabPanel;
    }
    
    /**
     * 创建添加Tab按钮（使用自定义绘制确保显示）
     */
    private JButton createAddTabButton() {
        // Paints a rounded blue square whose shade depends on press and hover, and opens the
        // add-instance dialog when clicked. Like the other custom buttons, it turns off
        // content-area filling and border painting so only its own fill shows.
        JButton button = new JButton("+") {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                Color bgColor;
                if (getModel().isPressed()) {
                    bgColor = new Color(0, 80, 150);
                } else if (getModel().isRollover()) {
                    bgColor = new Color(0, 140, 220);
                } else {
                    bgColor = ACCENT_BLUE;
                }
                
                g2.setColor(bgColor);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 6, 6);
                g2.dispose();
                super.paintComponent(g);
            }
            
            @Override
            protected void paintBorder(Graphics g) {
            }
        };
        button.setFont(new Font("Dialog", Font.BOLD, 18));
        button.setForeground(Color.WHITE);
        button.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 10));
        button.setFocusPainted(false);
        button.setContentAreaFilled(false);
        button.setOpaque(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setPreferredSize(new Dimension(36, 30));
        button.setToolTipText("添加新实例");
        button.addActionListener(e -> showAddInstanceDialog());
        return button;
    }
    
    /**
     * 重建Tab按钮
     */
    private void rebuildTabButtons() {
        // 移除旧的Tab按钮（保留addTabButton）
        Component[] components = tabPanel.getComponents();
        // Recreates one tab per configured instance, in list order, so tabButtons stays aligned
        // with instance indexes. Each tab's listener and delete button capture their index when
        // they are built, so the tabs must be rebuilt after any add or remove before they are
        // clicked again. getComponents returns an array copy, which makes removing inside this
        // loop safe; addTabButton is skipped so it survives.
        for (Component comp : components) {
            if (comp != addTabButton) {
                tabPanel.remove(comp);
            }
        }
        tabButtons.clear();
        tabContainers.clear();
        
        // The first instance is treated as the default: it is highlighted when isTabSelected
        // matches index 0 and it never gets a delete button.
        List<InstanceConfig> instances = config.getInstances();
        for (int i = 0; i < instances.size(); i++) {
            InstanceConfig inst = instances.get(i);
            final int index = i;
            
            // 创建Tab容器
            JPanel tabContainer = new JPanel(new BorderLayout());
            tabContainer.setOpaque(false);
            
            // Tab按钮
            JButton tabBtn = createTabButton(inst.getDisplayName(), i == 0);
            // Order matters: set the index, then loadAndDisplayConfig, which also points
            // ServiceManager at the new port. Only after that does checkServiceStatus probe the
            // new instance's port, followed by repainting the tabs and returning to the main card.
            tabBtn.addActionListener(e -> {
                config.setCurrentInstanceIndex(index);
                loadAndDisplayConfig();
                checkServiceStatus();
                updateTabSelection();
                showMainPanel();
            });
            tabContainer.add(tabBtn, BorderLayout.CENTER);
            
            // 非默认Tab显示删除按钮
            if (i > 0) {
                // A plain text button whose only custom look is the hover colour change below.
                // Content-area filling is turned off so just the glyph shows inside the tab.
                JButton closeBtn = new JButton("×");
                closeBtn.setFont(new Font("Dialog", Font.BOLD, 12));
                closeBtn.setForeground(TEXT_SECONDARY);
                closeBtn.setBackground(new Color(0, 0, 0, 0));
                closeBtn.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 5));
                closeBtn.setFocusPainted(false);
                closeBtn.setContentAreaFilled(false);
                closeBtn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                closeBtn.setPreferredSize(new Dimension(20, 20));
                
                // 鼠标悬停效果
                closeBtn.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        closeBtn.setForeground(ACCENT_RED);
                    }
                    @Override
                    public void mouseExited(MouseEvent e) {
                        closeBtn.setForeground(TEXT_SECONDARY);
                    }
                });
                
                final int deleteIndex = i;
                // Reads the instance's port, auto-start flag and data directory before removing
                // it, because the instance is gone from config afterwards and the messages and
                // unregistration still need those values.
                closeBtn.addActionListener(e -> {
                    InstanceConfig instToDelete = config.getInstances().get(deleteIndex);
                    boolean hasAutoStart = instToDelete.isAutoStartEnabled();
                    int portToDelete = instToDelete.getPort();
                    String dataDirToDelete = instToDelete.getDataDirPath();
                    
                    String confirmMsg = "确定要删除实例 \"" + instToDelete.getName() + "\" 吗？\n" +
                                       "数据目录不会被删除，请手动删除。";
                    if (hasAutoStart) {
                        confirmMsg += "\n⚠️ 该实例已启用开机启动，删除前将自动取消开机启动。";
                    }
                    
                    int result = JOptionPane.showConfirmDialog(
                        this,
                        confirmMsg,
                        "删除实例",
                        JOptionPane.YES_NO_OPTION
                    );
                    if (result == JOptionPane.YES_OPTION) {
                        // 如果正在运行，先停止服务
                        if (isServiceRunning) {
                            // stopService only starts a background worker and returns, so the
                            // steps below continue on the event thread without waiting for the
                            // stop to finish.
                            stopService(false);
                        }
                        
                        // 取消开机启动注册（使用端口号）
                        if (hasAutoStart) {
                            // Unregisters auto-start by the deleted instance's own port, on the
                            // event thread. On failure only a warning with manual cleanup
                            // locations is shown, and the deletion still goes ahead.
                            boolean unregisterSuccess = serviceManager.unregisterAutoStart(portToDelete);
                            if (!unregisterSuccess) {
                                JOptionPane.showMessageDialog(
                                    this,
                                    "⚠️ 取消开机启动失败，请手动清理。\n" +
                                    "Windows: 注册表 HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run\n" +
                                    "macOS: ~/Library/LaunchAgents/com.youeden.tv_*.plist",
                                    "警告",
                                    JOptionPane.WARNING_MESSAGE
                                );
                            }
                        }
                        
                        // After removal, every captured index may be off by one, so the tabs are
                        // rebuilt before the views and status are refreshed for whatever instance
                        // config now treats as current.
                        config.removeInstance(deleteIndex);
                        rebuildTabButtons();
                        loadAndDisplayConfig();
                        checkServiceStatus();
                        updateTabSelection();
                        JOptionPane.showMessageDialog(this, "实例已删除。\n数据目录未被删除，请手动删除：\n" + dataDirToDelete, 
                                "提示", JOptionPane.INFORMATION_MESSAGE);
                    }
                });
                tabContainer.add(closeBtn, BorderLayout.EAST);
            }
            
            // Inserting at position i keeps the tabs in instance order ahead of the plus button.
            // On a rebuild the panel starts as just [plus], and two instances give [t0, plus] and
            // then [t0, t1, plus].
            tabPanel.add(tabContainer, i);
            tabButtons.add(tabBtn);
        }
        
        // 重新添加addTabButton（确保在最后）
        if (addTabButton != null) {
            // Removing and re-adding moves the plus button to the end, whatever insert positions
            // were used above.
            tabPanel.remove(addTabButton);
            tabPanel.add(addTabButton);
        }
        
        tabPanel.revalidate();
        tabPanel.repaint();
    }
    
    /**
     * 创建Tab按钮
     */
    private JButton createTabButton(String text, boolean isDefault) {
        // The background is chosen at paint time from isTabSelected, so moving the highlight only
        // needs a repaint and no state on the button itself. A selected tab keeps its colour even
        // while hovered. Content-area filling is off, and the empty-border padding sets the tab
        // size.
        JButton button = new JButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                boolean selected = isTabSelected(this);
                Color bgColor;
                if (selected) {
                    bgColor = TAB_SELECTED_BG;
                } else if (getModel().isRollover()) {
                    bgColor = TAB_HOVER_BG;
                } else {
                    bgColor = TAB_UNSELECTED_BG;
                }
                
                g2.setColor(bgColor);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                
                g2.dispose();
                // 绘制文字
                super.paintComponent(g);
            }
        };
        button.setFont(new Font("Dialog", Font.PLAIN, 13));
        button.setForeground(TEXT_PRIMARY);
        button.setBackground(TAB_UNSELECTED_BG);
        button.setBorder(BorderFactory.createEmptyBorder(5, 12, 5, 12));
        button.setFocusPainted(false);
        button.setContentAreaFilled(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }
    
    /**
     * 判断Tab是否选中
     */
    private boolean isTabSelected(JButton button) {
        // An index outside tabButtons gives false instead of throwing. This covers the moment
        // after tabButtons.clear() in a rebuild, when repaints may arrive before the list is
        // filled again.
        int currentIndex = config.getCurrentInstanceIndex();
        if (currentIndex >= 0 && currentIndex < tabButtons.size()) {
            return tabButtons.get(currentIndex) == button;
        }
        return false;
    }
    
    /**
     * 更新Tab选中状态
     */
    private void updateTabSelection() {
        // Repaints each tab so its paintComponent re-evaluates isTabSelected. Tabs sit inside
        // their container panels, so the loop goes one level into each JPanel, and the plus button
        // is skipped at the top level.
        for (Component comp : tabPanel.getComponents()) {
            if (comp instanceof JButton && comp != addTabButton) {
                comp.repaint();
            } else if (comp instanceof JPanel) {
                for (Component inner : ((JPanel) comp).getComponents()) {
                    if (inner instanceof JButton) {
                        inner.repaint();
                    }
                }
            }
        }
    }
    
    /**
     * 显示添加实例对话框
     */
    private void showAddInstanceDialog() {
        // Modal borderless dialog for creating an instance; setVisible at the end blocks until it
        // is disposed. Confirm checks, in order: a non-empty name, a port that parses and is
        // within 1–65535, a port no existing instance uses, and a non-empty path to an existing
        // directory. It stops at the first failing check with a message and leaves the dialog
        // open.
        JDialog dialog = new JDialog(this, "添加新实例", true);
        dialog.setUndecorated(true);
        dialog.setSize(520, 380);
        dialog.setLocationRelativeTo(this);
        // The dialog and its content pane are made transparent so the shadow rings painted by
        // shadowPanel show around the opaque content panel instead of over a grey window
        // background.
        dialog.setBackground(new Color(0, 0, 0, 0));
        dialog.getContentPane().setBackground(new Color(0, 0, 0, 0));
        
        // 主面板（带阴影效果）
        JPanel shadowPanel = new JPanel(new BorderLayout()) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                // 绘制阴影
                int shadowSize = 15;
                int arc = 12;
                g2.setColor(SHADOW_COLOR);
                for (int i = 0; i < shadowSize; i++) {
                    int alpha = 120 - i * 8;
                    if (alpha < 0) alpha = 0;
                    g2.setColor(new Color(0, 0, 0, alpha));
                    g2.drawRoundRect(i, i, getWidth() - i * 2 - 1, getHeight() - i * 2 - 1, arc, arc);
                }
                g2.dispose();
            }
        };
        shadowPanel.setOpaque(false);
        shadowPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        // 内容面板
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBackground(DARK_BG);
        contentPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(80, 80, 100), 1),
            BorderFactory.createEmptyBorder(0, 0, 0, 0)
        ));
        
        // 标题栏
        JPanel titleBar = new JPanel(new BorderLayout());
        titleBar.setBackground(DARKER_BG);
        titleBar.setPreferredSize(new Dimension(dialog.getWidth(), 40));
        titleBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR));
        
        JLabel titleLabel = new JLabel("添加新实例");
        titleLabel.setFont(new Font("Dialog", Font.BOLD, 15));
        titleLabel.setForeground(TEXT_PRIMARY);
        titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
        titleBar.add(titleLabel, BorderLayout.WEST);
        
        // 关闭按钮
        JButton closeButton = new JButton("✕") {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Color bgColor;
                if (getModel().isPressed()) {
                    bgColor = new Color(200, 50, 50);
                } else if (getModel().isRollover()) {
                    bgColor = new Color(180, 40, 40);
                } else {
                    bgColor = DARKER_BG;
                }
                g2.setColor(bgColor);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.dispose();
                super.paintComponent(g);
            }
            
            @Override
            protected void paintBorder(Graphics g) {
            }
        };
        closeButton.setFont(new Font("Dialog", Font.PLAIN, 16));
        closeButton.setForeground(TEXT_SECONDARY);
        closeButton.setBackground(DARKER_BG);
        closeButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        closeButton.setPreferredSize(new Dimension(46, 40));
        closeButton.setFocusPainted(false);
        closeButton.setContentAreaFilled(false);
        closeButton.setOpaque(false);
        closeButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        closeButton.addActionListener(e -> dialog.dispose());
        titleBar.add(closeButton, BorderLayout.EAST);
        
        // 添加拖动支持
        addMouseDragSupport(titleBar);
        
        contentPanel.add(titleBar, BorderLayout.NORTH);
        
        // 表单面板
        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBackground(DARK_BG);
        formPanel.setBorder(BorderFactory.createEmptyBorder(25, 30, 20, 30));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(8, 8, 8, 8);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        // 实例名称
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 1; gbc.weightx = 0;
        JLabel nameLabel = new JLabel("实例名称:");
        nameLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        nameLabel.setForeground(TEXT_PRIMARY);
        formPanel.add(nameLabel, gbc);
        
        gbc.gridx = 1; gbc.gridwidth = 2; gbc.weightx = 1;
        JTextField nameField = new JTextField();
        nameField.setBackground(BG_INPUT);
        nameField.setForeground(TEXT_PRIMARY);
        nameField.setCaretColor(TEXT_PRIMARY);
        nameField.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_COLOR),
            BorderFactory.createEmptyBorder(8, 10, 8, 10)
        ));
        // The field is pre-filled next with a name whose suffix is the current instance count:
        // with two instances already configured, the suffix is 2.
        nameField.setPreferredSize(new Dimension(200, 36));
        // 默认名称
        nameField.setText("实例" + config.getInstances().size());
        formPanel.add(nameField, gbc);
        
        // 端口号
        gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 1; gbc.weightx = 0;
        JLabel portLabel = new JLabel("端口号:");
        portLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        portLabel.setForeground(TEXT_PRIMARY);
        formPanel.add(portLabel, gbc);
        
        gbc.gridx = 1; gbc.gridwidth = 2; gbc.weightx = 1;
        JTextField portField = new JTextField();
        portField.setBackground(BG_INPUT);
        portField.setForeground(TEXT_PRIMARY);
        portField.setCaretColor(TEXT_PRIMARY);
        portField.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_COLOR),
            BorderFactory.createEmptyBorder(8, 10, 8, 10)
        ));
        portField.setPreferredSize(new Dimension(200, 36));
        // 默认下一个可用端口
        int nextPort = config.getNextAvailablePort();
        // The suggested port comes from config.getNextAvailablePort. The confirm handler still
        // runs its own uniqueness check, because the user can type any value.
        portField.setText(String.valueOf(nextPort));
        formPanel.add(portField, gbc);
        
        // 文件目录
        gbc.gridx = 0; gbc.gridy = 2; gbc.gridwidth = 1; gbc.weightx = 0;
        JLabel dirLabel = new JLabel("文件目录:");
        dirLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        dirLabel.setForeground(TEXT_PRIMARY);
        formPanel.add(dirLabel, gbc);
        
        gbc.gridx = 1; gbc.gridwidth = 1; gbc.weightx = 1;
        JTextField dirField = new JTextField();
        dirField.setBackground(BG_INPUT);
        dirField.setForeground(TEXT_PRIMARY);
        dirField.setCaretColor(TEXT_PRIMARY);
        dirField.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_COLOR),
            BorderFactory.createEmptyBorder(8, 10, 8, 10)
        ));
        dirField.setPreferredSize(new Dimension(160, 36));
        formPanel.add(dirField, gbc);
        
        // 浏览按钮
        gbc.gridx = 2; gbc.gridwidth = 1; gbc.weightx = 0;
        JButton browseBtn = createDialogButton("浏览", false);
        // The chosen path is copied only when the chooser returns an existing file, so cancelling
        // leaves the typed text untouched.
        browseBtn.addActionListener(e -> {
            CustomFileChooser chooser = new CustomFileChooser(this, "选择文件目录", dirField.getText());
            File selected = chooser.showDialog();
            if (selected != null && selected.exists()) {
                dirField.setText(selected.getAbsolutePath());
            }
        });
        formPanel.add(browseBtn, gbc);
        
        // 提示文字 - 添加时始终显示
        gbc.gridx = 0; gbc.gridy = 3; gbc.gridwidth = 3; gbc.weightx = 1; gbc.insets = new Insets(5, 8, 15, 8);
        JLabel hintLabel = new JLabel("每个实例使用独立的文件目录和数据目录，互不影响");
        hintLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        hintLabel.setForeground(new Color(200, 180, 100));
        formPanel.add(hintLabel, gbc);
        
        // 按钮面板
        gbc.gridx = 0; gbc.gridy = 4; gbc.gridwidth = 3; gbc.insets = new Insets(10, 8, 5, 8);
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));
        btnPanel.setBackground(DARK_BG);
        
        JButton cancelBtn = createDialogButton("取消", false);
        cancelBtn.addActionListener(e -> dialog.dispose());
        
        JButton confirmBtn = createDialogButton("添加", true);
        // Any NumberFormatException from parsing, such as an empty field or "80a", ends in the
        // same range message as an out-of-range number.
        confirmBtn.addActionListener(e -> {
            // 验证名称
            String name = nameField.getText().trim();
            if (name.isEmpty()) {
                JOptionPane.showMessageDialog(dialog, "请输入实例名称", "提示", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            // 验证端口
            int port;
            try {
                port = Integer.parseInt(portField.getText().trim());
                // Bounds are inclusive: 1 and 65535 pass, while 0 and 65536 are rejected.
                if (port < 1 || port > 65535) {
                    JOptionPane.showMessageDialog(dialog, "请输入有效的端口号 (1-65535)", "错误", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // 检查端口是否已被使用
                for (InstanceConfig inst : config.getInstances()) {
                    // Compares against every configured instance, so a duplicate port is refused
                    // even when the other instance is stopped.
                    if (inst.getPort() == port) {
                        JOptionPane.showMessageDialog(dialog, "端口 " + port + " 已被其他实例使用", "错误", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                }
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(dialog, "请输入有效的端口号 (1-65535)", "错误", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // 验证目录
            String videoDir = dirField.getText().trim();
            if (videoDir.isEmpty()) {
                JOptionPane.showMessageDialog(dialog, "请选择文件目录", "提示", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // exists() alone would accept a regular file, so isDirectory is checked too.
            File dir = new File(videoDir);
            if (!dir.exists() || !dir.isDirectory()) {
                JOptionPane.showMessageDialog(dialog, "文件目录不存在或不是目录", "错误", JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            InstanceConfig newInstance = new InstanceConfig();
            newInstance.setName(name);
            newInstance.setPort(port);
            newInstance.setVideoDir(videoDir);
            // 为新实例分配独立的 Redis 端口
            newInstance.setRedisPort(config.getNextAvailableRedisPort());
            // 新实例默认不开机启动，可在设置中手动开启
            newInstance.setAutoStartEnabled(false);
            // The new instance gets its extra port from config.getNextAvailableRedisPort and
            // starts with auto-start off before it is appended to config.
            config.addInstance(newInstance);
            dialog.dispose();
            
            // Rebuilding is needed so the new instance gets a tab and the index-capturing
            // listeners match the grown list. The views and status are then refreshed for config's
            // current instance.
            rebuildTabButtons();
            loadAndDisplayConfig();
            checkServiceStatus(); // 更新服务状态和按钮UI
            updateTabSelection();
        });
        
        btnPanel.add(cancelBtn);
        btnPanel.add(confirmBtn);
        formPanel.add(btnPanel, gbc);
        
        contentPanel.add(formPanel, BorderLayout.CENTER);
        shadowPanel.add(contentPanel, BorderLayout.CENTER);
        dialog.add(shadowPanel);
        dialog.setVisible(true);
    }
    
    /**
     * 创建对话框按钮
     */
    private JButton createDialogButton(String text, boolean isPrimary) {
        // Paints the same state-based rounded fill as createDarkButton: disabled, then pressed,
        // then hover, then the button's own background. Only the padding differs, 8 by 25 for
        // primary and 6 by 20 otherwise, which makes dialog buttons wider.
        JButton button = new JButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                ButtonModel model = getModel();
                Color bgColor;
                if (!model.isEnabled()) {
                    bgColor = DISABLED_BG;
                } else if (model.isPressed()) {
                    bgColor = BUTTON_PRESSED;
                } else if (model.isRollover()) {
                    bgColor = BUTTON_HOVER;
                } else {
                    bgColor = getBackground();
                }
                
                g2.setColor(bgColor);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                g2.dispose();
                super.paintComponent(g);
            }
            
            @Override
            protected void paintBorder(Graphics g) {
            }
        };
        if (isPrimary) {
            button.setBackground(ACCENT_GREEN);
            button.setForeground(Color.WHITE);
        } else {
            button.setBackground(BUTTON_BG);
            button.setForeground(TEXT_PRIMARY);
        }
        button.setFont(new Font("Dialog", isPrimary ? Font.BOLD : Font.PLAIN, 13));
        button.setBorder(BorderFactory.createEmptyBorder(isPrimary ? 8 : 6, isPrimary ? 25 : 20, isPrimary ? 8 : 6, isPrimary ? 25 : 20));
        button.setFocusPainted(false);
        button.setContentAreaFilled(false);
        button.setOpaque(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }
    
    /**
     * 创建主内容面板
     */
    private JPanel createMainContentPanel() {
        // Main card: a heading row with the instance name and a settings button, the info card in
        // the centre, and a bottom CardLayout. The bottom layout swaps between the button row,
        // named buttons, and the progress bar, named progress, while a start or stop is in flight.
        // showProgressUI and restoreButtonUI are the only switches between the two.
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBackground(DARK_BG);
        panel.setBorder(BorderFactory.createEmptyBorder(30, 40, 30, 40));
        
        // 顶部区域：实例名称 + 设置按钮
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setBackground(DARK_BG);
        topPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));
        
        // 实例名称标签
        instanceNameLabel = new JLabel();
        instanceNameLabel.setFont(new Font("Dialog", Font.BOLD, 24));
        instanceNameLabel.setForeground(ACCENT_BLUE);
        topPanel.add(instanceNameLabel, BorderLayout.WEST);
        
        // 右侧按钮面板
        JPanel topRightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        topRightPanel.setBackground(DARK_BG);
        
        // 设置按钮
        settingsButton = createDarkButton("设置", false);
        settingsButton.setPreferredSize(new Dimension(80, 36));
        // Settings cannot be edited while isServiceRunning is true. The user is instead offered to
        // stop first, and that stop opens settings when it finishes.
        settingsButton.addActionListener(e -> {
            if (isServiceRunning) {
                showStopServicePrompt();
            } else {
                showSettingsPanel();  // 显示当前实例的设置
            }
        });
        topRightPanel.add(settingsButton);
        
        topPanel.add(topRightPanel, BorderLayout.EAST);
        panel.add(topPanel, BorderLayout.NORTH);
        
        // 中间区域：信息卡片
        JPanel infoCard = createInfoCard();
        panel.add(infoCard, BorderLayout.CENTER);
        
        // 底部区域：按钮面板
        bottomPanel = new JPanel(new CardLayout());
        // A CardLayout shows one child at a time, so the progress bar takes the place of the
        // buttons instead of pushing them down.
        bottomPanel.setBackground(DARK_BG);
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(30, 0, 0, 0));
        
        // 按钮面板
        buttonPanel = new JPanel(new BorderLayout(10, 10));
        buttonPanel.setBackground(DARK_BG);
        
        // 按钮行
        JPanel buttonFlowPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 0));
        buttonFlowPanel.setBackground(DARK_BG);
        
        // 启动/重启按钮
        startButton = createDarkButton("启动服务", true);
        startButton.setBackground(ACCENT_GREEN);  // 默认绿色
        startButton.setFont(new Font("Dialog", Font.BOLD, 14));
        startButton.setPreferredSize(new Dimension(180, 42));
        // This first listener is replaced later: each state change removes every listener from
        // startButton and adds exactly one for start or restart.
        startButton.addActionListener(e -> startService());
        
        // 停止服务辅助按钮（初始隐藏，和启动服务同一排）
        stopServiceButton = createLinkButton("停止服务");
        // Hidden until a probe or a finished start shows the service is listening;
        // checkServiceStatus and the start worker's done() toggle it.
        stopServiceButton.setVisible(false);
        stopServiceButton.addActionListener(e -> stopService(false));
        
        // 查看日志按钮（初始隐藏）
        logButton = createDarkButton("查看日志", false);
        logButton.setPreferredSize(new Dimension(100, 36));
        logButton.setFont(new Font("Dialog", Font.PLAIN, 13));
        logButton.setVisible(false);
        logButton.addActionListener(e -> showLogDialog());
        
        buttonFlowPanel.add(startButton);
        buttonFlowPanel.add(stopServiceButton);
        buttonFlowPanel.add(logButton);  // 查看日志按钮和停止服务同一行
        
        buttonPanel.add(buttonFlowPanel, BorderLayout.CENTER);
        
        // 提示文字 - 初始显示
        statusHintLabel = new JLabel("提示：点击启动按钮开始使用");
        statusHintLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        statusHintLabel.setForeground(TEXT_SECONDARY);
        statusHintLabel.setHorizontalAlignment(SwingConstants.CENTER);
        statusHintLabel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
        buttonPanel.add(statusHintLabel, BorderLayout.SOUTH);
        
        // 进度面板 - 使用自定义绘制的进度条
        progressPanel = createProgressPanel();
        
        bottomPanel.add(buttonPanel, "buttons");
        bottomPanel.add(progressPanel, "progress");
        
        ((CardLayout) bottomPanel.getLayout()).show(bottomPanel, "buttons");
        
        panel.add(bottomPanel, BorderLayout.SOUTH);
        
        return panel;
    }
    
    /**
     * 创建链接样式按钮
     */
    private JButton createLinkButton(String text) {
        // A text-only button: content-area filling is off and no custom painting is used, so just
        // the blue label shows on the dark background.
        JButton button = new JButton(text);
        button.setFont(new Font("Dialog", Font.PLAIN, 12));
        button.setForeground(ACCENT_BLUE);
        button.setBackground(DARK_BG);
        button.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        button.setFocusPainted(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setContentAreaFilled(false);
        return button;
    }
    
    /**
     * 创建信息卡片 - 使用垂直布局，类似设置界面
     */
    private JPanel createInfoCard() {
        // Read-only card laid out as label/value rows in a two-column GridBagLayout, filled by
        // loadAndDisplayConfig. The port value label has no field of its own and is reached
        // through a client property on its wrapper panel. The auto-start row holds a button that
        // toggles registration in either direction.
        JPanel outerCard = new JPanel(new BorderLayout());
        outerCard.setBackground(CARD_BG);
        outerCard.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_COLOR, 1),
            BorderFactory.createEmptyBorder(20, 25, 20, 25)
        ));
        
        // 顶部标题栏（帮助按钮）
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.setBackground(CARD_BG);
        headerPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        
        // 帮助按钮
        JButton helpButton = createHelpButton();
        headerPanel.add(helpButton, BorderLayout.EAST);
        
        outerCard.add(headerPanel, BorderLayout.NORTH);
        
        // 主内容区域
        JPanel contentPanel = new JPanel(new GridBagLayout());
        contentPanel.setBackground(CARD_BG);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(10, 15, 10, 15);
        gbc.weightx = 1;
        
        // 实例名称
        gbc.gridx = 0; gbc.gridy = 0; gbc.weightx = 0;
        JLabel nameTitle = new JLabel("实例名称:");
        nameTitle.setFont(new Font("Dialog", Font.PLAIN, 14));
        nameTitle.setForeground(TEXT_SECONDARY);
        contentPanel.add(nameTitle, gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        instanceNameLabel = new JLabel();
        instanceNameLabel.setFont(new Font("Dialog", Font.BOLD, 14));
        instanceNameLabel.setForeground(TEXT_PRIMARY);
        contentPanel.add(instanceNameLabel, gbc);
        
        // 视频目录
        gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 0;
        JLabel videoTitle = new JLabel("文件目录:");
        videoTitle.setFont(new Font("Dialog", Font.PLAIN, 14));
        videoTitle.setForeground(TEXT_SECONDARY);
        contentPanel.add(videoTitle, gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        videoDirLabel = new JLabel("-");
        videoDirLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        videoDirLabel.setForeground(TEXT_PRIMARY);
        contentPanel.add(videoDirLabel, gbc);
        
        // 数据目录
        gbc.gridx = 0; gbc.gridy = 2; gbc.weightx = 0;
        JLabel dataTitle = new JLabel("数据目录:");
        dataTitle.setFont(new Font("Dialog", Font.PLAIN, 14));
        dataTitle.setForeground(TEXT_SECONDARY);
        contentPanel.add(dataTitle, gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        dataDirLabel = new JLabel("-");
        dataDirLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        dataDirLabel.setForeground(TEXT_PRIMARY);
        contentPanel.add(dataDirLabel, gbc);
        
        // 端口号
        gbc.gridx = 0; gbc.gridy = 3; gbc.weightx = 0;
        JLabel portTitle = new JLabel("端口号:");
        portTitle.setFont(new Font("Dialog", Font.PLAIN, 14));
        portTitle.setForeground(TEXT_SECONDARY);
        contentPanel.add(portTitle, gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        JPanel portPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        portPanel.setBackground(CARD_BG);
        JLabel portLabel = new JLabel();
        portLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        portLabel.setForeground(TEXT_PRIMARY);
        portPanel.add(portLabel);
        // The key "portLabel" is what loadAndDisplayConfig looks up when it scans this panel's
        // siblings. The key and the nesting of the port label in a JPanel have to stay in step
        // with that lookup.
        portPanel.putClientProperty("portLabel", portLabel); // 保存引用
        contentPanel.add(portPanel, gbc);
        
        // 访问地址
        gbc.gridx = 0; gbc.gridy = 4; gbc.weightx = 0;
        JLabel addressTitle = new JLabel("访问地址:");
        addressTitle.setFont(new Font("Dialog", Font.PLAIN, 14));
        addressTitle.setForeground(TEXT_SECONDARY);
        contentPanel.add(addressTitle, gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        addressLabel = new JLabel("-");
        addressLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        addressLabel.setForeground(ACCENT_BLUE);
        addressLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Opens config.getServerUrl() in the default browser on any click, even while the service
        // is stopped. Errors from Desktop or a malformed URI are shown in a dialog.
        addressLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    Desktop.getDesktop().browse(new URI(config.getServerUrl()));
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(MainFrame.this, "无法打开浏览器: " + ex.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        contentPanel.add(addressLabel, gbc);
        
        // 开机启动状态
        gbc.gridx = 0; gbc.gridy = 5; gbc.weightx = 0;
        JLabel autoTitle = new JLabel("开机启动:");
        autoTitle.setFont(new Font("Dialog", Font.PLAIN, 14));
        autoTitle.setForeground(TEXT_SECONDARY);
        contentPanel.add(autoTitle, gbc);
        gbc.gridx = 1; gbc.weightx = 1;
        JPanel autoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        autoPanel.setBackground(CARD_BG);
        autoStartLabel = new JLabel("-");
        autoStartLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        autoStartLabel.setForeground(TEXT_PRIMARY);
        autoPanel.add(autoStartLabel);
        // 在信息卡片中添加开机启动按钮
        setAutoStartButton = createDarkButton("设置开机启动（建议）", false);
        setAutoStartButton.setPreferredSize(new Dimension(180, 32));
        setAutoStartButton.setFont(new Font("Dialog", Font.PLAIN, 12));
        // Chooses the direction from config at click time, the same way toggleAutoStart does, so
        // this button and the settings button both act on the current instance's flag.
        setAutoStartButton.addActionListener(e -> {
            if (config.isAutoStartEnabled()) {
                unregisterAutoStart();
            } else {
                registerAutoStart();
            }
        });
        autoPanel.add(setAutoStartButton);
        contentPanel.add(autoPanel, gbc);
        
        outerCard.add(contentPanel, BorderLayout.CENTER);
        
        return outerCard;
    }
    
    /**
     * 创建帮助按钮（深蓝色带圆角，文字"使用说明"）
     */
    private JButton createHelpButton() {
        // Used in both the info card and the settings form. Its label text is the literal
        // findHelpButton matches, and the guide bubble's position depends on that match.
        JButton helpButton = new JButton("使用说明") {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                Color bgColor;
                if (getModel().isPressed()) {
                    bgColor = new Color(0, 60, 120);
                } else if (getModel().isRollover()) {
                    bgColor = HELP_BTN_HOVER;
                } else {
                    bgColor = HELP_BTN_BG;
                }
                
                g2.setColor(bgColor);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 6, 6);  // 圆角
                g2.dispose();
                super.paintComponent(g);
            }
            
            @Override
            protected void paintBorder(Graphics g) {
            }
        };
        helpButton.setFont(new Font("Dialog", Font.BOLD, 12));
        helpButton.setForeground(Color.WHITE);
        helpButton.setBorder(BorderFactory.createEmptyBorder(5, 14, 5, 14));
        helpButton.setFocusPainted(false);
        helpButton.setContentAreaFilled(false);
        helpButton.setOpaque(false);
        helpButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        helpButton.addActionListener(e -> openHelpPage());
        return helpButton;
    }
    
    /**
     * 打开帮助页面
     */
    private void openHelpPage() {
        // Opens the fixed help address in the default browser through Desktop. Any failure,
        // including an unsupported Desktop action, is shown in an error dialog instead of being
        // thrown.
        try {
            Desktop.getDesktop().browse(new URI("http://www.docs.example/help.html"));
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "无法打开帮助页面: " + ex.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * 创建进度面板 - 使用自定义绘制确保圆角显示
     */
    private JPanel createProgressPanel() {
        JPanel panel = new JPanel(new BorderLayout(15, 5));
        panel.setBackground(DARK_BG);
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        
        // 自定义进度条 - 完全自己绘制圆角
        progressBar = new JProgressBar(0, 100) {
            // Paints the whole bar without calling super, so the look-and-feel's own track and
            // string are never drawn. It draws a rounded background, then a gradient fill whose
            // width follows getValue(), then the centred string.
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                int width = getWidth();
                int height = getHeight();
                int arc = 10; // 圆角半径
                
                // 绘制背景圆角矩形
                g2.setColor(PROGRESS_BG);
                g2.fillRoundRect(0, 0, width, height, arc, arc);
                
                // 绘制进度填充
                int progress = getValue();
                if (progress > 0) {
                    // The fill width scales with the value: a 600-pixel bar at 35 gets (int) (600
                    // × 35 / 100.0) = 210 pixels. A value of 0 draws no fill at all.
                    int fillWidth = (int) (width * progress / 100.0);
                    if (fillWidth > 0) {
                        // 渐变填充
                        GradientPaint gradient = new GradientPaint(
                            0, 0, PROGRESS_FOREGROUND, 
                            fillWidth, 0, new Color(0, 200, 255)
                        );
                        g2.setPaint(gradient);
                        g2.fillRoundRect(0, 0, fillWidth, height, arc, arc);
                    }
                }
                
                g2.dispose();
                
                // 绘制文字
                String text = getString();
                // The text is drawn on the original g, which is still usable because only the g2
                // copy from g.create() was disposed. A null or empty string, as set by
                // stopProgressAnimation, draws nothing.
                if (text != null && !text.isEmpty()) {
                    FontMetrics fm = g.getFontMetrics();
                    int textX = (width - fm.stringWidth(text)) / 2;
                    // Vertical centring from the font ascent: with height 36 and ascent 13, the
                    // baseline is (36 + 13) / 2 - 2 = 22.
                    int textY = (height + fm.getAscent()) / 2 - 2;
                    g.setColor(TEXT_PRIMARY);
                    g.drawString(text, textX, textY);
                }
            }
        };
        progressBar.setStringPainted(true);
        progressBar.setBackground(PROGRESS_BG);
        progressBar.setForeground(PROGRESS_FOREGROUND);
        progressBar.setFont(new Font("Dialog", Font.BOLD, 13));
        progressBar.setPreferredSize(new Dimension(progressBar.getWidth(), 36));
        progressBar.setBorder(BorderFactory.createEmptyBorder());
        
        // 进度提示标签
        progressLabel = new JLabel("正在启动服务...");
        progressLabel.setFont(new Font("Dialog", Font.PLAIN, 13));
        progressLabel.setForeground(TEXT_SECONDARY);
        progressLabel.setHorizontalAlignment(SwingConstants.CENTER);
        
        panel.add(progressBar, BorderLayout.CENTER);
        panel.add(progressLabel, BorderLayout.SOUTH);
        
        return panel;
    }
    
    /**
     * 开始进度条动画
     */
    private void startProgressAnimation() {
        // Resets the bar to 0 with a preparing message and starts a 100 ms timer. While
        // isProgressIndeterminate holds, each tick steps progressValue by 2 modulo 30 and shows it
        // scaled to a percentage, so a value of 28 displays 28 × 100 / 30 = 93%.
        progressValue = 0;
        isProgressIndeterminate = true;
        progressBar.setValue(0);
        progressBar.setString("准备中...");
        progressLabel.setText("正在启动服务...");
        
        // Stopping any running timer first means repeated calls replace the animation instead of
        // stacking timers. startService and stopService rely on this, because they call this
        // method directly and again through showProgressUI's queued task.
        if (progressTimer != null && progressTimer.isRunning()) {
            progressTimer.stop();
        }
        
        // Once updateProgress has cleared isProgressIndeterminate, ticks change nothing, yet the
        // timer keeps running until stopProgressAnimation stops it.
        progressTimer = new Timer(100, e -> {
            if (isProgressIndeterminate) {
                // 不确定模式：在0-28之间循环
                progressValue = (progressValue + 2) % 30; // 0-28
                progressBar.setValue(progressValue);
                progressBar.setString("启动中 " + (progressValue * 100 / 30) + "%");
            }
        });
        progressTimer.start();
    }
    
    /**
     * 更新进度条（确定模式）
     */
    private void updateProgress(int value, String message) {
        // Safe to call from any thread, because the body is queued to the event thread. It
        // switches the bar to determinate mode and caps the bar at 100 while the text shows the
        // raw value. A null message keeps the current label text.
        SwingUtilities.invokeLater(() -> {
            isProgressIndeterminate = false;
            progressBar.setValue(Math.min(value, 100));
            progressBar.setString(value + "%");
            if (message != null) {
                progressLabel.setText(message);
            }
        });
    }
    
    /**
     * 停止进度条动画
     */
    private void stopProgressAnimation() {
        // Stops and drops the timer only when it is running, then clears the bar value, string and
        // label. It touches components directly, so it must run on the event thread, as the
        // workers' done() methods and restoreButtonUI do.
        if (progressTimer != null && progressTimer.isRunning()) {
            progressTimer.stop();
            progressTimer = null;
        }
        progressBar.setValue(0);
        progressBar.setString("");
        progressLabel.setText("");
    }
    
    /**
     * 显示进度界面
     */
    private void showProgressUI() {
        // Queued to the event thread, so callers on a worker thread may use it. The animation it
        // restarts replaces any timer already started by the caller's direct
        // startProgressAnimation call.
        SwingUtilities.invokeLater(() -> {
            ((CardLayout) bottomPanel.getLayout()).show(bottomPanel, "progress");
            startProgressAnimation();
        });
    }
    
    /**
     * 恢复按钮界面
     */
    private void restoreButtonUI() {
        // Queued to the event thread. It is the counterpart of showProgressUI and leaves the bar
        // cleared for the next run.
        SwingUtilities.invokeLater(() -> {
            ((CardLayout) bottomPanel.getLayout()).show(bottomPanel, "buttons");
            stopProgressAnimation();
        });
    }
    
    /**
     * 创建设置面板 - 内嵌在主窗口中，暗黑主题
     */
    private JPanel createSettingsPanel() {
        // Settings card for the current instance: name, file directory with a browse button, a
        // read-only data directory display, port, an auto-start toggle and a save-and-start
        // button, each followed by a hint row. Fields are seeded from config here and reseeded by
        // showSettingsPanel and loadAndDisplayConfig. Nothing is written to config until
        // saveSettingsAndStartService accepts the form.
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBackground(DARK_BG);
        panel.setBorder(BorderFactory.createEmptyBorder(30, 50, 30, 50));
        
        // 顶部标题
        JPanel titlePanel = new JPanel(new BorderLayout());
        titlePanel.setBackground(DARK_BG);
        titlePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));
        
        // Calls getName on the current instance without a null check, which is why the frame needs
        // a current instance before initUI runs.
        JLabel titleLabel = new JLabel("设置 - " + config.getCurrentInstance().getName());
        titleLabel.setFont(new Font("Dialog", Font.BOLD, 24));
        titleLabel.setForeground(ACCENT_BLUE);
        titlePanel.add(titleLabel, BorderLayout.WEST);
        
        // 右侧按钮面板（返回）
        JPanel titleRightPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        titleRightPanel.setBackground(DARK_BG);
        
        // 返回按钮（深色样式）
        JButton backButton = createDarkButton("返回", false);
        backButton.setPreferredSize(new Dimension(80, 36));
        backButton.setFont(new Font("Dialog", Font.PLAIN, 13));
        backButton.addActionListener(e -> showMainPanel());
        titleRightPanel.add(backButton);
        
        titlePanel.add(titleRightPanel, BorderLayout.EAST);
        
        panel.add(titlePanel, BorderLayout.NORTH);
        
        // 中间表单区域 - 带右上角帮助按钮
        JPanel formContainer = new JPanel(new BorderLayout());
        formContainer.setBackground(CARD_BG);
        formContainer.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_COLOR, 1),
            BorderFactory.createEmptyBorder(20, 25, 20, 25)
        ));
        
        // 顶部帮助按钮区域
        JPanel formHeaderPanel = new JPanel(new BorderLayout());
        formHeaderPanel.setBackground(CARD_BG);
        formHeaderPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        
        // 帮助按钮（深蓝色）
        JButton settingsHelpButton = createHelpButton();
        formHeaderPanel.add(settingsHelpButton, BorderLayout.EAST);
        
        formContainer.add(formHeaderPanel, BorderLayout.NORTH);
        
        // 表单内容
        JPanel formPanel = new JPanel(new GridBagLayout());
        formPanel.setBackground(CARD_BG);
        GridBagConstraints gbc = new GridBagConstraints();
        // Label rows use 6 above and 2 below, and hint rows use 3 above and 12 below. That keeps
        // each hint close under its own field and leaves a gap before the next label.
        gbc.insets = new Insets(6, 10, 2, 10);  // 标签行间距小
        gbc.weightx = 1;
        
        // 实例名称
        gbc.gridx = 0; gbc.gridy = 0; gbc.gridwidth = 1; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE; gbc.anchor = GridBagConstraints.WEST;
        JLabel nameLabel = new JLabel("实例名称:");
        nameLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        nameLabel.setForeground(TEXT_PRIMARY);
        formPanel.add(nameLabel, gbc);
        
        gbc.gridx = 1; gbc.gridwidth = 2; gbc.weightx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        nameField = new JTextField();
        nameField.setBackground(BG_INPUT);
        nameField.setForeground(TEXT_PRIMARY);
        nameField.setCaretColor(TEXT_PRIMARY);
        nameField.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_COLOR),
            BorderFactory.createEmptyBorder(8, 10, 8, 10)
        ));
        nameField.setText(config.getCurrentInstance().getName());
        formPanel.add(nameField, gbc);
        
        // 文件目录
        gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 1; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE; gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets(6, 10, 2, 10);  // 标签行间距小
        JLabel videoLabel = new JLabel("文件目录:");
        videoLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        videoLabel.setForeground(TEXT_PRIMARY);
        formPanel.add(videoLabel, gbc);
        
        gbc.gridx = 1; gbc.weightx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        videoDirField = createDarkTextField();
        videoDirField.setFont(new Font("Dialog", Font.PLAIN, 13));
        videoDirField.setText(config.getVideoDir());
        formPanel.add(videoDirField, gbc);
        
        gbc.gridx = 2; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE;
        browseButton = createDarkButton("浏览", false);
        browseButton.setPreferredSize(new Dimension(80, 36));
        browseButton.setFont(new Font("Dialog", Font.PLAIN, 13));
        browseButton.addActionListener(e -> browseVideoDirectory());
        formPanel.add(browseButton, gbc);
        
        // 文件目录说明 - 紧贴文件目录输入框
        gbc.gridx = 1; gbc.gridy = 2; gbc.gridwidth = 2; gbc.weightx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.insets = new Insets(3, 10, 12, 10);
        videoDescLabel = new JLabel("非常重要，需要YOUEDEN.TV管理的文件必须在这个目录或者子目录下。");
        videoDescLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        videoDescLabel.setForeground(new Color(200, 180, 100));
        formPanel.add(videoDescLabel, gbc);
        
        // 数据目录
        gbc.gridx = 0; gbc.gridy = 3; gbc.gridwidth = 1; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE; gbc.insets = new Insets(6, 10, 2, 10);
        JLabel dataLabel = new JLabel("数据目录:");
        dataLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        dataLabel.setForeground(TEXT_PRIMARY);
        formPanel.add(dataLabel, gbc);
        
        gbc.gridx = 1; gbc.gridwidth = 2; gbc.weightx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        dataDirDisplayLabel = new JLabel("-");
        dataDirDisplayLabel.setFont(new Font("Dialog", Font.PLAIN, 13));
        dataDirDisplayLabel.setForeground(TEXT_SECONDARY);
        dataDirDisplayLabel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_COLOR),
            BorderFactory.createEmptyBorder(8, 10, 8, 10)
        ));
        dataDirDisplayLabel.setBackground(BG_INPUT);
        dataDirDisplayLabel.setOpaque(true);
        // A preferred width of 0 stops a long data path from widening the whole form; the
        // HORIZONTAL fill gives the label its column width instead.
        dataDirDisplayLabel.setPreferredSize(new Dimension(0, 36));
        dataDirDisplayLabel.setMinimumSize(new Dimension(0, 36));
        dataDirDisplayLabel.setText(config.getDataDirPath());
        formPanel.add(dataDirDisplayLabel, gbc);
        
        // 数据目录说明 - 紧贴数据目录输入框
        gbc.gridx = 1; gbc.gridy = 4; gbc.gridwidth = 2; gbc.weightx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.insets = new Insets(3, 10, 12, 10);
        dataDescLabel = new JLabel("千万不能删除，你对文件的标注等信息都在这个目录下。");
        dataDescLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        dataDescLabel.setForeground(new Color(200, 180, 100));
        formPanel.add(dataDescLabel, gbc);
        
        // 端口号
        gbc.gridx = 0; gbc.gridy = 5; gbc.gridwidth = 1; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE; gbc.insets = new Insets(6, 10, 2, 10);
        JLabel portLabel = new JLabel("端口号:");
        portLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        portLabel.setForeground(TEXT_PRIMARY);
        formPanel.add(portLabel, gbc);
        
        gbc.gridx = 1; gbc.gridwidth = 2; gbc.weightx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        portField = createDarkTextField();
        portField.setFont(new Font("Dialog", Font.PLAIN, 13));
        portField.setText(String.valueOf(config.getPort()));
        formPanel.add(portField, gbc);
        
        // 端口号说明 - 紧贴端口号输入框
        gbc.gridx = 1; gbc.gridy = 6; gbc.gridwidth = 2; gbc.weightx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.insets = new Insets(3, 10, 12, 10);
        portDescLabel = new JLabel("每个实例必须使用不同的端口号。");
        portDescLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        portDescLabel.setForeground(new Color(200, 180, 100));
        formPanel.add(portDescLabel, gbc);
        
        // 开机启动
        gbc.gridx = 0; gbc.gridy = 7; gbc.gridwidth = 1; gbc.weightx = 0; gbc.fill = GridBagConstraints.NONE; gbc.insets = new Insets(6, 10, 2, 10);
        JLabel autoLabel = new JLabel("开机启动:");
        autoLabel.setFont(new Font("Dialog", Font.PLAIN, 14));
        autoLabel.setForeground(TEXT_PRIMARY);
        formPanel.add(autoLabel, gbc);
        
        gbc.gridx = 1; gbc.gridwidth = 2; gbc.weightx = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
        // 开机启动按钮 - 深色风格，更大的按钮
        JPanel autoButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        autoButtonPanel.setBackground(CARD_BG);
        // Starts with empty text. updateAutoStartButtonText at the end of this method gives it its
        // label and colour.
        toggleAutoStartButton = createDarkButton("", false);
        toggleAutoStartButton.setPreferredSize(new Dimension(180, 36));
        toggleAutoStartButton.setFont(new Font("Dialog", Font.PLAIN, 13));
        toggleAutoStartButton.addActionListener(e -> toggleAutoStart());
        autoButtonPanel.add(toggleAutoStartButton);
        formPanel.add(autoButtonPanel, gbc);
        
        // 开机启动说明 - 紧贴开机启动按钮
        gbc.gridx = 1; gbc.gridy = 8; gbc.gridwidth = 2; gbc.weightx = 1; gbc.fill = GridBagConstraints.HORIZONTAL; gbc.insets = new Insets(3, 10, 12, 10);
        autoStartDescLabel = new JLabel("强烈建议开机启动，不启动，将无法发现新文件。");
        autoStartDescLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
        autoStartDescLabel.setForeground(new Color(200, 180, 100));
        formPanel.add(autoStartDescLabel, gbc);
        
        // 按钮组（保存并启动居中，返回按钮在上方）
        gbc.gridx = 0; gbc.gridy = 9; gbc.gridwidth = 3; gbc.insets = new Insets(25, 10, 5, 10); gbc.fill = GridBagConstraints.HORIZONTAL;
        
        // 按钮面板 - 只显示保存并启动，居中
        JPanel completeButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        completeButtonPanel.setBackground(CARD_BG);
        
        // 保存并启动按钮（绿色）
        saveSettingsButton = createDarkButton("保存并启动", true);
        saveSettingsButton.setBackground(ACCENT_GREEN);
        saveSettingsButton.setPreferredSize(new Dimension(180, 42));
        saveSettingsButton.setFont(new Font("Dialog", Font.BOLD, 14));
        saveSettingsButton.addActionListener(e -> saveSettingsAndStartService());
        
        completeButtonPanel.add(saveSettingsButton);
        formPanel.add(completeButtonPanel, gbc);
        
        formContainer.add(formPanel, BorderLayout.CENTER);
        panel.add(formContainer, BorderLayout.CENTER);
        
        // 初始化开机启动按钮文本
        updateAutoStartButtonText();
        
        return panel;
    }
    
    /**
     * 创建深色文本框
     */
    private JTextField createDarkTextField() {
        // Text field with the shared dark input colours and a line border plus 8-by-10 padding,
        // matching the inline fields built in the add-instance dialog.
        JTextField field = new JTextField();
        field.setBackground(BG_INPUT);
        field.setForeground(TEXT_PRIMARY);
        field.setCaretColor(TEXT_PRIMARY);
        field.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_COLOR),
            BorderFactory.createEmptyBorder(8, 10, 8, 10)
        ));
        return field;
    }
    
    /**
     * 创建深色按钮（带圆角和悬浮效果）
     */
    private JButton createDarkButton(String text, boolean isPrimary) {
        // Rounded dark button whose fill is chosen at paint time. Disabled comes first, then
        // pressed, then hover, and otherwise the button's own background. Callers recolour it with
        // setBackground, as startButton and the auto-start buttons do. Primary buttons start green
        // with white bold text and larger padding.
        JButton button = new JButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                
                ButtonModel model = getModel();
                Color bgColor;
                if (!model.isEnabled()) {
                    bgColor = DISABLED_BG;
                } else if (model.isPressed()) {
                    bgColor = BUTTON_PRESSED;
                } else if (model.isRollover()) {
                    bgColor = BUTTON_HOVER;
                } else {
                    // Because the idle colour is read from getBackground on every paint, a
                    // setBackground call shows up on the next repaint with no other change.
                    bgColor = getBackground();
                }
                
                g2.setColor(bgColor);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 8, 8);
                g2.dispose();
                super.paintComponent(g);
            }
            
            @Override
            protected void paintBorder(Graphics g) {
            }
        };
        if (isPrimary) {
            button.setBackground(ACCENT_GREEN);
            button.setForeground(Color.WHITE);
        } else {
            button.setBackground(BUTTON_BG);
            button.setForeground(TEXT_PRIMARY);
        }
        button.setFont(new Font("Dialog", isPrimary ? Font.BOLD : Font.PLAIN, 13));
        button.setBorder(BorderFactory.createEmptyBorder(isPrimary ? 8 : 6, isPrimary ? 16 : 12, isPrimary ? 8 : 6, isPrimary ? 16 : 12));
        button.setFocusPainted(false);
        button.setContentAreaFilled(false);
        button.setOpaque(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }
    
    /**
     * 加载并显示配置
     */
    private void loadAndDisplayConfig() {
        // Copies the current instance into the info card and into the settings form fields when
        // they exist, refreshes both auto-start buttons, and finally hands the instance port to
        // ServiceManager so later start, stop and auto-start calls act on this instance. It
        // returns without change when there is no current instance. It calls isEmpty directly on
        // the file and data directory strings, so both must be non-null.
        InstanceConfig inst = config.getCurrentInstance();
        if (inst == null) return;
        
        // 更新实例名称
        if (instanceNameLabel != null) {
            instanceNameLabel.setText(inst.getName());
        }
        
        // An empty string shows as "not set" in the card, while the settings fields below receive
        // the raw value.
        videoDirLabel.setText(inst.getVideoDir().isEmpty() ? "未设置" : inst.getVideoDir());
        dataDirLabel.setText(inst.getDataDirPath().isEmpty() ? "未设置" : inst.getDataDirPath());
        addressLabel.setText(inst.getServerUrl());
        autoStartLabel.setText(inst.isAutoStartEnabled() ? "已启用" : "未启用");
        
        // 更新端口号显示
        for (Component comp : ((JPanel)videoDirLabel.getParent()).getComponents()) {
            // The port label is reached by scanning the panels that are siblings of videoDirLabel,
            // which are the info card's rows, for the "portLabel" client property set in
            // createInfoCard.
            if (comp instanceof JPanel) {
                JPanel portPanel = (JPanel) comp;
                Object portLabelObj = portPanel.getClientProperty("portLabel");
                if (portLabelObj instanceof JLabel) {
                    JLabel portLabel = (JLabel) portLabelObj;
                    portLabel.setText(String.valueOf(inst.getPort()));
                }
            }
        }
        
        // 更新设置面板的值
        if (videoDirField != null) {
            videoDirField.setText(inst.getVideoDir());
        }
        if (dataDirDisplayLabel != null) {
            dataDirDisplayLabel.setText(inst.getDataDirPath());
        }
        if (portField != null) {
            portField.setText(String.valueOf(inst.getPort()));
        }
        // 更新名称输入框
        if (nameField != null) {
            nameField.setText(inst.getName());
        }
        updateAutoStartButtonText();
        
        // 重要：设置ServiceManager的当前端口号
        serviceManager.setInstancePort(inst.getPort());
    }
    
    /**
     * 更新开机启动按钮文本
     */
    private void updateAutoStartButtonText() {
        // Keeps both auto-start buttons in step with config. When auto-start is enabled they offer
        // to cancel, in red; otherwise they offer to enable it, in green. Each button is
        // null-checked so the method can run while the UI is still being built.
        if (toggleAutoStartButton != null) {
            if (config.isAutoStartEnabled()) {
                toggleAutoStartButton.setText("取消开机启动（不建议）");
                toggleAutoStartButton.setBackground(ACCENT_RED);
            } else {
                toggleAutoStartButton.setText("设置开机启动（建议）");
                toggleAutoStartButton.setBackground(ACCENT_GREEN);
            }
        }
        if (setAutoStartButton != null) {
            if (config.isAutoStartEnabled()) {
                setAutoStartButton.setText("取消开机启动（不建议）");
                setAutoStartButton.setBackground(ACCENT_RED);
            } else {
                setAutoStartButton.setText("设置开机启动（建议）");
                setAutoStartButton.setBackground(ACCENT_GREEN);
            }
        }
    }
    
    /**
     * 切换开机启动
     */
    private void toggleAutoStart() {
        // Sends the click to the opposite of the current state from config; it is the
        // settings-form twin of the info card's auto-start handler.
        if (config.isAutoStartEnabled()) {
            unregisterAutoStart();
        } else {
            registerAutoStart();
        }
    }
    
    /**
     * 注册开机自动启动
     */
    private void registerAutoStart() {
        // 禁用按钮防止重复点击
        toggleAutoStartButton.setEnabled(false);
        // Disables both auto-start buttons, then runs ServiceManager registration on a worker
        // thread so the UI stays responsive. done() runs back on the event thread. On true, config
        // is marked enabled and saved; on false or on an exception, an error dialog is shown and
        // config is left alone. Both buttons are used without a null check here, so both must
        // already exist.
        toggleAutoStartButton.setText("处理中...");
        setAutoStartButton.setEnabled(false);
        setAutoStartButton.setText("处理中...");
        
        // 在后台线程执行系统操作，避免阻塞UI
        final int port = config.getPort();
        // The port is read once on the event thread, and the background call registers that value
        // even if config's current instance changes before it runs.
        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                return serviceManager.registerAutoStart(port);
            }
            
            @Override
            protected void done() {
                try {
                    // get() rethrows any exception from doInBackground wrapped in an
                    // ExecutionException, which the catch below turns into an error dialog.
                    boolean success = get();
                    if (success) {
                        config.setAutoStartEnabled(true);
                        config.save();
                        updateAutoStartButtonText();
                        autoStartLabel.setText("已启用");
                        if (setAutoStartButton != null) {
                            setAutoStartButton.setText("取消开机启动（不建议）");
                            setAutoStartButton.setBackground(ACCENT_RED);
                        }
                        JOptionPane.showMessageDialog(MainFrame.this,
                            "开机启动已启用\n下次开机时服务将自动运行",
                            "提示", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(MainFrame.this,
                            "启用开机启动失败\n请检查：\n1. Java路径是否正确\n2. JAR文件是否存在",
                            "错误", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(MainFrame.this,
                        "启用开机启动失败: " + e.getMessage(),
                        "错误", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // 恢复按钮状态
                    toggleAutoStartButton.setEnabled(true);
                    // Runs on every outcome. It re-enables both buttons and recomputes their text
                    // from config, which replaces the interim processing label even when
                    // registration failed.
                    setAutoStartButton.setEnabled(true);
                    updateAutoStartButtonText();
                    if (setAutoStartButton != null) {
                        if (config.isAutoStartEnabled()) {
                            setAutoStartButton.setText("取消开机启动（不建议）");
                            setAutoStartButton.setBackground(ACCENT_RED);
                        } else {
                            setAutoStartButton.setText("设置开机启动（建议）");
                            setAutoStartButton.setBackground(ACCENT_GREEN);
                        }
                    }
                }
            }
        };
        worker.execute();
    }
    
    /**
     * 取消开机自动启动
     */
    private void unregisterAutoStart() {
        // 禁用按钮防止重复点击
        toggleAutoStartButton.setEnabled(false);
        // Same flow as registerAutoStart in reverse. Both buttons are locked, ServiceManager
        // unregisters the captured port on a worker thread, and config is marked disabled and
        // saved only when that call returns true. The finally block restores the buttons from
        // config's flag.
        toggleAutoStartButton.setText("处理中...");
        setAutoStartButton.setEnabled(false);
        setAutoStartButton.setText("处理中...");
        
        // 在后台线程执行系统操作，避免阻塞UI
        final int port = config.getPort();
        // The success path sets the button text and colour explicitly, and the finally block then
        // sets them again from config, so the final state depends only on config.
        SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                return serviceManager.unregisterAutoStart(port);
            }
            
            @Override
            protected void done() {
                try {
                    boolean success = get();
                    if (success) {
                        config.setAutoStartEnabled(false);
                        config.save();
                        updateAutoStartButtonText();
                        autoStartLabel.setText("未启用");
                        if (setAutoStartButton != null) {
                            setAutoStartButton.setText("设置开机启动（建议）");
                            setAutoStartButton.setBackground(ACCENT_GREEN);
                        }
                        JOptionPane.showMessageDialog(MainFrame.this,
                            "开机启动已取消",
                            "提示", JOptionPane.INFORMATION_MESSAGE);
                    } else {
                        JOptionPane.showMessageDialog(MainFrame.this,
                            "取消开机启动失败",
                            "错误", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (Exception e) {
                    JOptionPane.showMessageDialog(MainFrame.this,
                        "取消开机启动失败: " + e.getMessage(),
                        "错误", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // 恢复按钮状态
                    toggleAutoStartButton.setEnabled(true);
                    setAutoStartButton.setEnabled(true);
                    updateAutoStartButtonText();
                    if (setAutoStartButton != null) {
                        if (config.isAutoStartEnabled()) {
                            setAutoStartButton.setText("取消开机启动（不建议）");
                            setAutoStartButton.setBackground(ACCENT_RED);
                        } else {
                            setAutoStartButton.setText("设置开机启动（建议）");
                            setAutoStartButton.setBackground(ACCENT_GREEN);
                        }
                    }
                }
            }
        };
        worker.execute();
    }
    
    /**
     * 浏览视频目录
     */
    private void browseVideoDirectory() {
        // Starts the chooser at the typed path and, when an existing entry is picked, copies its
        // absolute path into the field. The data directory label only shows a preview: the picked
        // path plus the platform separator and a fixed dot-prefixed folder name. Config is not
        // changed until the form is saved.
        String current = videoDirField.getText();
        CustomFileChooser chooser = new CustomFileChooser(this, "选择文件目录", current);
        File selectedFile = chooser.showDialog();
        if (selectedFile != null && selectedFile.exists()) {
            String selectedPath = selectedFile.getAbsolutePath();
            videoDirField.setText(selectedPath);
            // 更新数据目录预览
            String dataDir = selectedPath + File.separator + ".YOUEDEN.TV_DATA";
            dataDirDisplayLabel.setText(dataDir);
        }
    }
    
    /**
     * 保存设置并启动服务（点击保存并启动按钮时调用）
     */
    private void saveSettingsAndStartService() {
        // 验证并获取名称
        String name = nameField.getText().trim();
        // Validates in order: a non-empty name, a non-empty file directory, a port that parses,
        // lies within 1–65535 and is not used by another instance, and finally that the directory
        // exists and is a directory. The first failure shows a message and returns with nothing
        // saved. On success it saves, creates the data directory, refreshes the views and starts
        // the service.
        if (name.isEmpty()) {
            JOptionPane.showMessageDialog(this, "请输入实例名称", "提示", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // 验证并获取视频目录
        String videoDir = videoDirField.getText().trim();
        if (videoDir.isEmpty()) {
            JOptionPane.showMessageDialog(this, "请选择文件目录", "提示", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // 验证并获取端口号
        int port;
        try {
            // A non-numeric entry such as "80a" throws NumberFormatException and gets the same
            // range message as an out-of-range number.
            port = Integer.parseInt(portField.getText().trim());
            if (port < 1 || port > 65535) {
                JOptionPane.showMessageDialog(this, "请输入有效的端口号 (1-65535)", "错误", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // 检查端口是否已被其他实例使用
            for (InstanceConfig inst : config.getInstances()) {
                // The current instance is excluded by reference, so keeping its own port, for
                // example 8080, passes, while taking another instance's port is refused.
                if (inst != config.getCurrentInstance() && inst.getPort() == port) {
                    JOptionPane.showMessageDialog(this, "端口 " + port + " 已被其他实例使用", "错误", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "请输入有效的端口号 (1-65535)", "错误", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // 验证目录存在
        File dir = new File(videoDir);
        if (!dir.exists() || !dir.isDirectory()) {
            JOptionPane.showMessageDialog(this, "文件目录不存在或不是目录", "错误", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // 保存并应用设置
        InstanceConfig inst = config.getCurrentInstance();
        // The fields are written onto the current instance and saved only when one exists. Without
        // a current instance, the validated values are dropped.
        if (inst != null) {
            inst.setName(name);
            inst.setVideoDir(videoDir);
            inst.setPort(port);
            config.save();
        }
        // Runs after config.save, so the directory and readme are made from the settings just
        // stored.
        createDataDirectory();
        
        // 刷新主界面
        loadAndDisplayConfig();
        showMainPanel();
        
        // showMessageDialog is modal, so the start below is only queued after the user dismisses
        // it.
        JOptionPane.showMessageDialog(this,
            "设置已保存，正在启动服务...",
            "提示", JOptionPane.INFORMATION_MESSAGE);
        
        // 自动启动服务
        SwingUtilities.invokeLater(() -> {
            // A one-shot 300 ms timer on the event thread starts the service shortly after the
            // view has switched back to the main card.
            Timer timer = new Timer(300, e1 -> {
                ((Timer)e1.getSource()).stop();
                startService();
            });
            timer.setRepeats(false);
            timer.start();
        });
    }
    
    /**
     * 创建数据目录
     */
    private void createDataDirectory() {
        // Ensures the configured data directory exists, writes a readme with the instance port
        // only when one is not already there, and stores the path back through config.setDataDir.
        // A null or empty path returns at once. The start worker also calls this, from a
        // background thread.
        String dataDirPath = config.getDataDirPath();
        if (dataDirPath == null || dataDirPath.isEmpty()) {
            return;
        }
        
        File dataDir = new File(dataDirPath);
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }
        
        // 创建readme.txt
        File readmeFile = new File(dataDir, "0.readme.txt");
        // An existing readme is never rewritten, so its port line keeps whatever port was current
        // when it was first created.
        if (!readmeFile.exists()) {
            try (PrintWriter writer = new PrintWriter(readmeFile)) {
                writer.println("本文件夹是YOUEDEN.TV的数据目录，请一定不要删除。");
                writer.println("包含数据库文件和应用数据。");
                writer.println("实例端口: " + config.getPort());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        // 保存配置
        config.setDataDir(dataDirPath);
    }
    
    /**
     * Adds the message plus a newline to logBuffer and echoes the message unchanged to standard
     * output. A message that already ends in a newline therefore leaves a blank line in the
     * buffer: "a\n" is stored as "a\n\n". The method is called from the event thread, the start
     * worker and the ServiceManager log callback.
     */
    private void appendLog(String message) {
        logBuffer.append(message).append("\n");
        // 同时打印到控制台
        System.out.print(message);
    }
    
    /**
     * 启动服务（异步）
     */
    private void startService() {
        // 检查是否已有任务在运行
        if (startWorker != null && !startWorker.isDone()) {
            // A start worker that has not finished makes this call a no-op, so repeated clicks
            // cannot launch two starts.
            return;
        }
        
        // 只要端口被占用，就先停止已管理的服务并清理占用端口的进程
        if (!portCleanupDone && (isServiceRunning || checkPortListening())) {
            // If the service is marked running or something already answers on the port, cleanup
            // runs first, unless this is the re-entrant call made after cleanup. The cleanup
            // thread stops the managed services, waits, and kills whatever still listens on the
            // port. It then returns to the event thread, asks the user whether to go on if the
            // port is still busy, and calls startService again with portCleanupDone set.
            appendLog("检测到端口 " + config.getPort() + " 已被占用，正在清理...\n");
            // 清理在后台线程进行，完成后回到事件线程重新进入启动流程
            startButton.setEnabled(false);
            // Cleanup runs on a plain thread because stopAll, the sleeps and the process kills can
            // take several seconds. The start button stays disabled until the thread hands control
            // back to the event thread.
            new Thread(() -> {
            
            // 尝试停止我们管理的所有服务
            serviceManager.stopAll();
            
            // 给予系统一点释放资源的时间
            try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
            
            // 再次循环检查并清理（多次尝试确保彻底）
            for (int i = 0; i < 5 && checkPortListening(); i++) {
                // Up to five rounds of kill and a one-second wait, each round only while the probe
                // still connects. A port freed after the first round ends the loop early.
                killPortIfNeeded(config.getPort());
                try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
            }
            
            // 最后检查一遍
            boolean stillInUse = checkPortListening();
            // Component updates and the dialog must run on the event thread, so the result is
            // handed back through invokeLater.
            SwingUtilities.invokeLater(() -> {
            startButton.setEnabled(true);
            if (stillInUse) {
                int choice = JOptionPane.showConfirmDialog(this, 
                    "端口 " + config.getPort() + " 仍被占用。\n是否尝试以管理员权限重启？(或者手动关闭占用进程)", 
                    "端口占用", JOptionPane.YES_NO_OPTION);
                // Declining leaves the start abandoned with the button re-enabled; nothing else
                // changes.
                if (choice != JOptionPane.YES_OPTION) {
                    return;
                }
            }
            // The flag makes the nested startService skip the cleanup branch even when the port
            // still answers. The reset right after it, which runs once that call returns, means
            // the next user click checks the port again.
            portCleanupDone = true;
            startService();
            portCleanupDone = false;
            });
            }).start();
            return;
        }
        
        // 重置停止标志
        stopRequested = false;
        
        // 初始化日志
        logBuffer = new StringBuilder();
        appendLog("=== YOUEDEN.TV 启动日志 (端口: " + config.getPort() + ") ===\n");
        appendLog("JAR路径: " + config.getMainJarPath());
        appendLog("启动时间: " + new Date() + "\n");
        appendLog("文件目录: " + config.getVideoDir() + "\n");
        appendLog("数据目录: " + config.getDataDirPath() + "\n");
        appendLog("端口号: " + config.getPort() + "\n");
        appendLog("================================\n\n");
        
        // 显示进度界面
        showProgressUI();
        // Called directly as well as through showProgressUI's queued task; the later call replaces
        // this timer.
        startProgressAnimation();
        
        // 创建异步启动任务
        startWorker = new SwingWorker<Void, String>() {
            // Background stages report 5, 15 and 25 percent around preparing, creating the data
            // directory and launching the app. After that the port is probed every 2 seconds for
            // up to 60 seconds while the bar climbs from 35 percent. A stopRequested check between
            // stages returns early. Each path returns null, and done() makes the real success
            // decision.
            @Override
            protected Void doInBackground() throws Exception {
                // 设置日志回调
                serviceManager.setLogCallback(message -> {
                    // Every ServiceManager message goes into logBuffer through appendLog, so the
                    // launcher log holds the app's own output next to the stage markers.
                    publish(message);
                    appendLog(message);
                });
                
                // 设置当前实例端口
                serviceManager.setInstancePort(config.getPort());
                
                // 阶段1：准备启动
                publish("正在准备启动环境...\n");
                updateProgress(5, "准备启动环境...");
                Thread.sleep(500);
                
                // The flag is checked only at these points, so a cancel takes effect at the next
                // stage boundary and not during a sleep or during startApp.
                if (stopRequested) {
                    publish("启动已取消\n");
                    return null;
                }
                
                // 阶段2：创建数据目录
                publish("创建数据目录...\n");
                updateProgress(15, "创建数据目录...");
                createDataDirectory();
                Thread.sleep(300);
                
                if (stopRequested) {
                    publish("启动已取消\n");
                    return null;
                }
                
                // 阶段3：启动应用
                publish("启动主应用...\n");
                updateProgress(25, "启动主应用...");
                // Only whether the launch call succeeded. Readiness is judged separately by the
                // port probe that follows.
                boolean started = serviceManager.startApp(config);
                
                if (stopRequested) {
                    publish("启动已取消\n");
                    return null;
                }
                
                if (started) {
                    // 阶段4：等待端口监听 (35-100%)
                    publish("等待服务就绪...\n");
                    updateProgress(35, "等待服务就绪...");
                    
                    // 60 seconds at a 2-second interval gives 30 probe rounds.
                    int maxWaitSeconds = 60;
                    int checkInterval = 2;
                    int totalSteps = maxWaitSeconds / checkInterval;
                    
                    for (int i = 0; i < totalSteps; i++) {
                        if (stopRequested) {
                            publish("启动已取消\n");
                            return null;
                        }
                        
                        if (checkPortListening()) {
                            publish("服务已就绪！\n");
                            updateProgress(100, "启动完成！");
                            Thread.sleep(500);
                            return null;
                        }
                        
                        Thread.sleep(checkInterval * 1000);
                        // The bar advances 2 points per round: round 0 shows 35, and round 29
                        // shows 35 + 29 × 60 / 30 = 93. The elapsed-seconds text reads 2, 4 and so
                        // on up to 60.
                        final int progress = 35 + (i * 60 / totalSteps);
                        final int currentProgress = progress;
                        final int currentSecond = (i + 1) * checkInterval;
                        SwingUtilities.invokeLater(() -> {
                            updateProgress(currentProgress, "YOUEDEN.TV努力启动中... (" + currentSecond + "秒/预计" + maxWaitSeconds + "秒)");
                        });
                    }
                    
                    // 超时：由 done() 根据端口状态判定结果
                    return null;
                } else {
                    // Setting 100 here only fills the bar; done() still probes the port and, if
                    // nothing answers, takes the failure path.
                    publish("启动失败！\n");
                    updateProgress(100, "启动失败");
                    return null;
                }
            }
            
            @Override
            protected void process(List<String> chunks) {
            }
            
            @Override
            protected void done() {
                // Runs on the event thread. The probe that follows can block it for up to one
                // second.
                stopProgressAnimation();
                
                // Success depends only on whether the port answers now, not on which path
                // doInBackground returned by. Anything listening there counts as a started
                // service.
                boolean success = checkPortListening();
                
                // 检查是否是被停止的
                if (stopRequested) {
                    // 停止服务，不显示错误
                    restoreButtonUI();
                    // A cancelled run restores the buttons and saves the log without touching
                    // isServiceRunning or the start button's listener.
                    appendLog("\n=== 启动已取消 ===\n");
                    saveLogToFile();
                    startWorker = null;
                    return;
                }
                
                // 恢复按钮界面
                restoreButtonUI();
                
                if (success) {
                    // 启动成功
                    isServiceRunning = true;
                    hasStartupFailed = false;
                    appendLog("\n=== 启动成功 (端口: " + config.getPort() + ") ===\n");
                    saveLogToFile();
                    
                    // 更新按钮：启动服务变成重启服务
                    startButton.setEnabled(true);
                    // On success the button becomes a blue restart button. Every listener is
                    // removed before restartService is added, so a click runs exactly one action.
                    startButton.setText("重启服务");
                    startButton.setBackground(ACCENT_BLUE);
                    // 移除旧的ActionListener并添加新的
                    for (ActionListener al : startButton.getActionListeners()) {
                        startButton.removeActionListener(al);
                    }
                    startButton.addActionListener(e -> restartService());
                    
                    // 显示停止服务按钮（和重启服务同一排）
                    stopServiceButton.setVisible(true);
                    
                    // 启动成功后隐藏查看日志按钮
                    logButton.setVisible(false);
                    // 隐藏提示文字
                    if (statusHintLabel != null) {
                        statusHintLabel.setVisible(false);
                    }
                    
                    // 打开浏览器
                    try {
                        // The service address opens in the browser once, right after a successful
                        // start. A failure only goes to the log.
                        Desktop.getDesktop().browse(new URI(config.getServerUrl()));
                    } catch (Exception e) {
                        appendLog("无法打开浏览器: " + e.getMessage() + "\n");
                    }
                } else {
                    // 启动失败
                    isServiceRunning = false;
                    // The failure path appends the last 100 lines of error.log when one is found,
                    // along with the logs directory location, saves the log, and shows the log
                    // button.
                    hasStartupFailed = true;
                    appendLog("\n=== 启动失败 (端口: " + config.getPort() + ") ===\n");
                    
                    // 显示错误日志 - 优先读取 error.log
                    File errorFile = findLogFile("error.log");
                    // findLogFile may return a path that does not exist, so existence is checked
                    // before reading.
                    if (errorFile != null && errorFile.exists()) {
                        appendLog("\n=== 错误日志 (error.log 最后 100 行) ===\n");
                        String error = readTailOfFile(errorFile, 100);
                        if (error != null && !error.isEmpty()) {
                            appendLog(error);
                        } else {
                            appendLog("(error.log 为空)\n");
                        }
                        appendLog("\n=== 错误日志结束 ===\n");
                    }
                    
                    // 同时显示日志目录的位置，方便用户查看
                    File logsDir = getLogsDir();
                    if (logsDir != null) {
                        appendLog("\n完整日志目录: " + logsDir.getAbsolutePath() + "\n");
                    }
                    
                    saveLogToFile();
                    
                    // 恢复按钮状态
                    startButton.setEnabled(true);
                    // The red button keeps startService as its only listener, so clicking it
                    // retries the start from scratch, including the port check.
                    startButton.setText("启动失败");
                    startButton.setBackground(ACCENT_RED);
                    // 移除旧的ActionListener并添加新的
                    for (ActionListener al : startButton.getActionListeners()) {
                        startButton.removeActionListener(al);
                    }
                    startButton.addActionListener(e -> startService());
                    
                    // 隐藏停止服务按钮
                    stopServiceButton.setVisible(false);
                    
                    // 显示查看日志按钮（只在启动失败时显示）
                    logButton.setVisible(true);
                    
                    // 更新提示文字
                    if (statusHintLabel != null) {
                        statusHintLabel.setText("提示：启动失败，请点击「查看日志」排查问题");
                        statusHintLabel.setVisible(true);
                    }
                }
                
                // 清空worker引用
                startWorker = null;
            }
        };
        
        startWorker.execute();
    }
    
    /**
     * 重启服务
     */
    private void restartService() {
        // When running, it stops first and then polls every 500 ms until the stop worker has
        // finished. It starts again only if the service is then marked stopped, which the stop
        // worker's done() always sets. When not running, it starts at once.
        if (isServiceRunning) {
            // 先停止服务
            stopService(false);
            
            // 等待停止完成后再启动
            Timer restartTimer = new Timer(500, null);
            restartTimer.addActionListener(e -> {
                // Polls on the event thread until the stop worker's done() has cleared
                // stopWorker, then starts if the service is no longer marked running.
                if (stopWorker == null) {
                    restartTimer.stop();
                
                    // 重新启动服务
                    if (!isServiceRunning) {
                        startService();
                    }
                }
            });
            restartTimer.start();
        } else {
            // 如果服务没运行，直接启动
            startService();
        }
    }
    
    /**
     * 停止服务（异步）
     */
    private void stopService(boolean showSettingsAfterStop) {
        // 检查是否已有停止任务在运行
        if (stopWorker != null && !stopWorker.isDone()) {
            // A stop already in flight makes further stop requests no-ops.
            return;
        }
        
        // 显示进度界面
        showProgressUI();
        startProgressAnimation();
        
        // Stops the managed services in the background while the bar shows 20 and then 50 percent.
        // It then probes the port up to 10 times, 500 ms apart, with progress 50 + 5i capped at
        // 95. It reports 100 whether or not the port went quiet, and done() marks the service
        // stopped in every case.
        stopWorker = new SwingWorker<Void, Integer>() {
            @Override
            protected Void doInBackground() throws Exception {
                // 更新进度：开始停止
                SwingUtilities.invokeLater(() -> {
                    progressLabel.setText("正在停止服务...");
                    updateProgress(20, "正在停止服务...");
                });
                Thread.sleep(300);
                
                // 发送停止命令
                SwingUtilities.invokeLater(() -> {
                    updateProgress(50, "正在停止服务...");
                });
                serviceManager.stopAll();
                
                // 检测停止结果
                Thread.sleep(1000);
                
                // 最多检测10次（5秒）
                for (int i = 0; i < 10; i++) {
                    if (!checkPortListening()) {
                        // 停止成功
                        SwingUtilities.invokeLater(() -> {
                            updateProgress(100, "已停止");
                        });
                        return null;
                    }
                    Thread.sleep(500);
                    // Round 0 shows 50 and round 9 shows 95, so the cap to 95 only matters if the
                    // round count is raised.
                    final int progress = 50 + (i * 5);
                    SwingUtilities.invokeLater(() -> {
                        updateProgress(Math.min(progress, 95), "正在停止服务...");
                    });
                }
                
                // 停止完成
                SwingUtilities.invokeLater(() -> {
                    updateProgress(100, "已停止");
                });
                return null;
            }
            
            @Override
            protected void done() {
                // 停止进度动画
                stopProgressAnimation();
                
                // The state is reset to stopped without checking the port again, so a process that
                // still listens is only noticed by a later checkServiceStatus or start.
                isServiceRunning = false;
                hasStartupFailed = false;
                
                // 恢复按钮界面
                restoreButtonUI();
                
                // 更新按钮状态
                startButton.setEnabled(true);
                startButton.setText("启动服务");
                startButton.setBackground(ACCENT_GREEN);
                for (ActionListener al : startButton.getActionListeners()) {
                    startButton.removeActionListener(al);
                }
                startButton.addActionListener(e -> startService());
                
                stopServiceButton.setVisible(false);
                logButton.setVisible(false);
                // 恢复提示文字
                if (statusHintLabel != null) {
                    statusHintLabel.setText("提示：点击启动按钮开始使用");
                    statusHintLabel.setVisible(true);
                }
                
                // 如果需要显示设置页面
                if (showSettingsAfterStop) {
                    showSettingsPanel();
                }
                
                // 清空worker引用
                stopWorker = null;
            }
        };
        
        stopWorker.execute();
    }
    
    /**
     * 检测端口是否被监听
     */
    private boolean checkPortListening() {
        // The instance counts as up when a TCP connection to localhost on config's current port
        // succeeds within one second. Any exception, including a refused connection or a timeout,
        // reads as not listening. The port is re-read from config on every call, so it follows the
        // current instance.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", config.getPort()), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 检查服务状态
     */
    private void checkServiceStatus() {
        // 在后台线程检查端口是否被占用
        new Thread(() -> {
            // The probe runs on its own thread so the up to one second it takes never blocks the
            // UI. The button, its listener and the hint are then set on the event thread. A
            // listening port gives a blue restart button and the stop link; anything else gives
            // the green start button. The log button is hidden either way.
            boolean running = checkPortListening();
            SwingUtilities.invokeLater(() -> {
                isServiceRunning = running;
                if (running) {
                    startButton.setEnabled(true);
                    startButton.setText("重启服务");
                    startButton.setBackground(ACCENT_BLUE);
                    for (ActionListener al : startButton.getActionListeners()) {
                        startButton.removeActionListener(al);
                    }
                    startButton.addActionListener(e -> restartService());
                    stopServiceButton.setVisible(true);
                    logButton.setVisible(false);
                    // 隐藏提示文字
                    if (statusHintLabel != null) {
                        statusHintLabel.setVisible(false);
                    }
                } else {
                    startButton.setEnabled(true);
                    startButton.setText("启动服务");
                    startButton.setBackground(ACCENT_GREEN);
                    for (ActionListener al : startButton.getActionListeners()) {
                        startButton.removeActionListener(al);
                    }
                    startButton.addActionListener(e -> startService());
                    stopServiceButton.setVisible(false);
                    logButton.setVisible(false);
                    // 显示提示文字
                    if (statusHintLabel != null) {
                        statusHintLabel.setVisible(true);
                    }
                }
            });
        }).start();
    }
    
    /**
     * 杀掉占用端口的进程
     */
    private void killPortIfNeeded(int port) {
        try {
            // Kills processes listening on the port with OS tools chosen from os.name: lsof and
            // kill on macOS and Linux, netstat and taskkill on Windows. Any other OS only gets the
            // final half-second wait. Progress and errors are written to logBuffer, and every
            // exception is caught and logged there, never thrown.
            String os = System.getProperty("os.name").toLowerCase();
            
            if (os.contains("mac") || os.contains("linux")) {
                // 使用 lsof 查找占用端口的进程
                Process p = Runtime.getRuntime().exec(new String[]{"lsof", "-t", "-iTCP:" + port, "-sTCP:LISTEN"});
                // lsof with -t prints only process IDs, one per line, for TCP listeners on the
                // port. The whole output is read before waiting for lsof to exit.
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String pid;
                while ((pid = reader.readLine()) != null) {
                    pid = pid.trim();
                    if (!pid.isEmpty()) {
                        logBuffer.append("清理端口 " + port + " 上的进程 PID: " + pid + "\n");
                        // A plain kill is sent first, with up to 2 seconds to finish. If the port
                        // still answers half a second later, kill -9 is sent to the same process
                        // ID.
                        Process killProcess = Runtime.getRuntime().exec(new String[]{"kill", pid});

                        // 等待进程结束
                        killProcess.waitFor(2, TimeUnit.SECONDS);

                        // 如果进程未响应，强制终止
                        Thread.sleep(500);
                        if (isPortInUse(port)) {
                            logBuffer.append("进程未响应，强制终止...\n");
                            Runtime.getRuntime().exec(new String[]{"kill", "-9", pid}).waitFor(1, TimeUnit.SECONDS);
                        }
                    }
                }
                // 等待 lsof 进程完成
                p.waitFor(2, TimeUnit.SECONDS);
            } else if (os.contains("win")) {
                // 使用 netstat 查找占用端口的进程
                Process p = Runtime.getRuntime().exec(new String[]{"cmd", "/c", "netstat -ano | findstr :" + port});
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "GBK"));
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.trim().split("\\s+");
                    // findstr on ":8080" also matches ":80800" and remote addresses. Requiring
                    // LISTENING and a local address ending in ":8080" keeps only real listeners on
                    // this exact port.
                    if (line.contains("LISTENING") && parts.length > 1 && parts[1].endsWith(":" + port)) {
                        String pid = parts[parts.length - 1];
                        logBuffer.append("清理端口 " + port + " 上的进程 PID: " + pid + "\n");
                        // /F forces termination at once, so no follow-up check is needed like the
                        // one on the Unix branch.
                        Process killProcess = Runtime.getRuntime().exec(new String[]{"taskkill", "/F", "/PID", pid});

                        // 等待 taskkill 完成
                        killProcess.waitFor(2, TimeUnit.SECONDS);
                        // taskkill's output is read after the wait and copied into the log.
                        BufferedReader killReader = new BufferedReader(new InputStreamReader(killProcess.getInputStream(), "GBK"));
                        String killResult;
                        while ((killResult = killReader.readLine()) != null) {
                            logBuffer.append(killResult + "\n");
                        }
                    }
                }
                // 等待 netstat 进程完成
                p.waitFor(2, TimeUnit.SECONDS);
            }

            // 等待端口释放
            Thread.sleep(500);
        } catch (Exception e) {
            logBuffer.append("清理端口 " + port + " 时出错: " + e.getMessage() + "\n");
        }
    }
    
    /**
     * 检查端口是否被占用
     */
    private boolean isPortInUse(int port) {
        // Same probe as checkPortListening, but for an explicit port and with a 500 ms timeout;
        // killPortIfNeeded uses it to decide whether a forced kill is needed.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", port), 500);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 保存日志到文件
     */
    private void saveLogToFile() {
        try {
            // Appends the whole of logBuffer to logs/app_<port>.log under the data directory,
            // creating logs if needed; port 8080 writes app_8080.log. Because the file is opened
            // in append mode and the buffer is reset for each start, every attempt adds one block.
            // No data directory means nothing is written, and errors are only printed.
            String dataDir = config.getDataDirPath();
            if (dataDir == null || dataDir.isEmpty()) {
                return;
            }
            
            // 确保在数据目录下创建logs子目录
            File logsDir = new File(dataDir, "logs");
            if (!logsDir.exists()) {
                logsDir.mkdirs();
            }
            
            // 日志文件名包含端口号，避免覆盖
            File logFile = new File(logsDir, "app_" + config.getPort() + ".log");
            try (PrintWriter writer = new PrintWriter(new FileWriter(logFile, true))) {
                writer.print(logBuffer.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 显示日志对话框
     */
    private void showLogDialog() {
        // The dialog is built once and reused. Later calls only show it and bring it to the front,
        // so the text area keeps whatever was last loaded until a tab or refresh is clicked.
        if (logDialog == null) {
            logDialog = new JDialog(this, "启动日志 - " + config.getCurrentInstance().getName(), false);
            logDialog.setSize(900, 620);
            logDialog.setLocationRelativeTo(this);
            logDialog.getContentPane().setBackground(DARK_BG);
            
            JPanel rootPanel = new JPanel(new BorderLayout(0, 0));
            rootPanel.setBackground(DARK_BG);
            
            // 顶部 Tab 栏
            JPanel tabBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
            tabBar.setBackground(DARKER_BG);
            tabBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR));
            
            JButton installerBtn = createLogTabButton("启动器日志");
            JButton errorBtn = createLogTabButton("❌ 错误日志 (error.log)");
            JButton appBtn = createLogTabButton("📋 完整日志 (youeden.log)");
            JButton todayBtn = createLogTabButton("📅 今日日志");
            JButton openDirBtn = createLogTabButton("📂 打开日志目录");
            
            logArea = new JTextArea();
            logArea.setEditable(false);
            logArea.setBackground(BG_INPUT);
            logArea.setForeground(TEXT_PRIMARY);
            logArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
            logArea.setLineWrap(false);
            logArea.setWrapStyleWord(false);
            logArea.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            
            JScrollPane scrollPane = new JScrollPane(logArea);
            scrollPane.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
            scrollPane.getViewport().setBackground(BG_INPUT);
            scrollPane.getVerticalScrollBar().setUnitIncrement(16);
            scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
            
            // 底部工具栏
            JPanel bottomPanel = new JPanel(new BorderLayout(10, 0));
            bottomPanel.setBackground(DARK_BG);
            bottomPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
            
            JLabel currentFileLabel = new JLabel(" ");
            currentFileLabel.setFont(new Font("Dialog", Font.PLAIN, 11));
            currentFileLabel.setForeground(TEXT_SECONDARY);
            bottomPanel.add(currentFileLabel, BorderLayout.WEST);
            
            JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            actionPanel.setBackground(DARK_BG);
            
            JButton copyBtn = createDarkButton("复制全部", false);
            copyBtn.setPreferredSize(new Dimension(90, 30));
            copyBtn.setFont(new Font("Dialog", Font.PLAIN, 12));
            copyBtn.addActionListener(e -> {
                StringSelection selection = new StringSelection(logArea.getText());
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
                JOptionPane.showMessageDialog(logDialog, "已复制到剪贴板", "提示", JOptionPane.INFORMATION_MESSAGE);
            });
            actionPanel.add(copyBtn);
            
            JButton refreshBtn = createDarkButton("刷新", false);
            refreshBtn.setPreferredSize(new Dimension(80, 30));
            refreshBtn.setFont(new Font("Dialog", Font.PLAIN, 12));
            refreshBtn.addActionListener(e -> loadLogContent());
            actionPanel.add(refreshBtn);
            
            bottomPanel.add(actionPanel, BorderLayout.EAST);
            
            // 绑定事件
            installerBtn.addActionListener(e -> loadLogFile(null, "启动器日志", currentFileLabel));
            errorBtn.addActionListener(e -> {
                File f = findLogFile("error.log");
                loadLogFile(f, "错误日志", currentFileLabel);
            });
            appBtn.addActionListener(e -> {
                File f = findLogFile("youeden.log");
                loadLogFile(f, "完整日志", currentFileLabel);
            });
            todayBtn.addActionListener(e -> {
                // Today's file name follows the youeden.<yyyy-MM-dd>.log pattern for the current
                // local date.
                String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                File f = findLogFile("youeden." + today + ".log");
                loadLogFile(f, "今日日志", currentFileLabel);
            });
            openDirBtn.addActionListener(e -> {
                try {
                    File logsDir = getLogsDir();
                    if (logsDir != null && logsDir.exists()) {
                        Desktop.getDesktop().open(logsDir);
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(logDialog, "无法打开日志目录: " + ex.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
                }
            });
            
            tabBar.add(installerBtn);
            tabBar.add(errorBtn);
            tabBar.add(appBtn);
            tabBar.add(todayBtn);
            tabBar.add(openDirBtn);
            
            rootPanel.add(tabBar, BorderLayout.NORTH);
            rootPanel.add(scrollPane, BorderLayout.CENTER);
            rootPanel.add(bottomPanel, BorderLayout.SOUTH);
            
            logDialog.setContentPane(rootPanel);
            
            // 默认加载错误日志（如果有），否则加载启动器内存日志
            File errorFile = findLogFile("error.log");
            // The error log opens by default only when it exists and is non-empty; otherwise the
            // in-memory launcher log is shown.
            if (errorFile != null && errorFile.exists() && errorFile.length() > 0) {
                loadLogFile(errorFile, "错误日志", currentFileLabel);
            } else {
                loadLogFile(null, "启动器日志", currentFileLabel);
            }
        }
        
        logDialog.setVisible(true);
        logDialog.toFront();
    }
    
    /**
     * 刷新日志内容（优先错误日志，否则启动器日志）
     */
    private void loadLogContent() {
        // Reloads error.log when it exists, otherwise the in-memory log. Unlike the first load it
        // does not skip an empty error.log, and it passes no status label, so the bottom label
        // keeps its previous text.
        if (logArea == null) return;
        // 默认刷新错误日志
        File errorFile = findLogFile("error.log");
        if (errorFile != null && errorFile.exists()) {
            loadLogFile(errorFile, "错误日志", null);
        } else {
            loadLogFile(null, "启动器日志", null);
        }
    }
    
    /**
     * 加载日志文件到文本区域
     * @param file   要加载的文件，null 表示加载启动器内存日志
     * @param sourceName 显示的来源名称
     * @param statusLabel 底部状态标签（可空）
     */
    private void loadLogFile(File file, String sourceName, JLabel statusLabel) {
        if (logArea == null) return;
        
        // Three cases: null shows the in-memory buffer with the caret at the top; a missing file
        // shows its expected path and hints; otherwise the last 5000 lines of the file are shown.
        if (file == null) {
            // 启动器内存日志
            String content = logBuffer.length() > 0 ? logBuffer.toString() : "(暂无启动器日志)";
            logArea.setText(content);
            logArea.setCaretPosition(0);
            if (statusLabel != null) statusLabel.setText("来源: 内存缓冲 (启动器日志)");
            return;
        }
        
        // The message includes the configured data directory so the user can compare it with the
        // expected path.
        if (!file.exists()) {
            logArea.setText("(日志文件不存在)\n\n预期路径: " + file.getAbsolutePath() + "\n\n" 
                + "提示：\n1. 如果服务从未启动成功过，error.log 可能为空\n"
                + "2. 请检查数据目录下的 logs 子目录是否正确\n"
                + "3. 数据目录: " + config.getDataDirPath());
            logArea.setCaretPosition(0);
            if (statusLabel != null) statusLabel.setText("来源: " + file.getAbsolutePath() + " (不存在)");
            return;
        }
        
        try {
            // Only the last 5000 lines are kept, which limits the memory used for large logs.
            // readTailOfFile turns read errors into a message string, so the catch below is
            // reached only by other failures.
            String content = readTailOfFile(file, 5000);
            if (content != null && !content.isEmpty()) {
                logArea.setText(content);
            } else {
                logArea.setText("(日志文件为空: " + file.getAbsolutePath() + ")");
            }
            // Moving the caret to the end scrolls the view to the newest lines.
            logArea.setCaretPosition(logArea.getDocument().getLength());
            if (statusLabel != null) {
                // Integer division rounds down: 1500 bytes shows as 1 KB, and anything under 1024
                // bytes shows as 0 KB.
                long sizeKb = file.length() / 1024;
                statusLabel.setText("来源: " + file.getAbsolutePath() + "  (" + sizeKb + " KB)");
            }
        } catch (Exception e) {
            logArea.setText("读取日志文件失败: " + e.getMessage());
            if (statusLabel != null) statusLabel.setText("读取失败: " + file.getAbsolutePath());
        }
    }
    
    /**
     * 查找日志文件
     * 优先查找日志目录，不存在则查找安装目录/logs/
     */
    private File findLogFile(String fileName) {
        // 1. 优先检查日志目录
        File logsDir = getLogsDir();
        // Looks first in the logs directory from getLogsDir, then in the install directory's logs
        // folder. When neither holds the file, it returns the first candidate so callers can show
        // where it was expected.
        if (logsDir == null) {
            return null;
        }
        
        File f = new File(logsDir, fileName);
        if (f.exists()) return f;
        
        // 2. 回退到安装目录下的 logs 子目录
        File installLogs = new File(config.getInstallDir(), "logs");
        // This second path is the same as the first whenever getLogsDir already fell back to the
        // install directory.
        File f2 = new File(installLogs, fileName);
        if (f2.exists()) return f2;
        
        // 两个都找不到，返回第一个路径（后续会显示"文件不存在"的提示）
        return f;
    }
    
    /**
     * 获取日志目录
     * 优先获取数据目录下的 logs 子目录
     */
    private File getLogsDir() {
        // Prefers logs under the data directory when it exists. Otherwise it returns the install
        // directory's logs folder whether or not that exists.
        String dataDir = config.getDataDirPath();
        if (dataDir != null && !dataDir.isEmpty()) {
            File f = new File(dataDir, "logs");
            if (f.exists()) return f;
        }
        // 否则使用安装目录下的 logs 子目录
        return new File(config.getInstallDir(), "logs");
    }
    
    /**
     * 读取文件末尾 N 行
     */
    private String readTailOfFile(File file, int maxLines) {
        if (file == null || !file.exists()) return null;
        try {
            LinkedList<String> lines = new LinkedList<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                    // The list grows to maxLines + 1 at most before the oldest line is dropped, so
                    // memory is bounded by the window and not by the file size.
                    if (lines.size() > maxLines) {
                        lines.removeFirst();
                    }
                }
            }
            return String.join("\n", lines);
        } catch (Exception e) {
            return "读取失败: " + e.getMessage();
        }
    }
    
    /**
     * 创建日志窗口 Tab 按钮
     */
    private JButton createLogTabButton(String text) {
        JButton button = new JButton(text) {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Log tabs have no selected state and only react to hover; the loaded source is
                // shown in the bottom label instead.
                Color bg = getModel().isRollover() ? TAB_HOVER_BG : TAB_UNSELECTED_BG;
                g2.setColor(bg);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 6, 6);
                g2.dispose();
                super.paintComponent(g);
            }
            
            @Override
            protected void paintBorder(Graphics g) {}
        };
        button.setFont(new Font("Dialog", Font.PLAIN, 12));
        button.setForeground(TEXT_PRIMARY);
        button.setBackground(TAB_UNSELECTED_BG);
        button.setBorder(BorderFactory.createEmptyBorder(5, 12, 5, 12));
        button.setFocusPainted(false);
        button.setContentAreaFilled(false);
        button.setOpaque(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }
    
    /**
     * 显示停止服务提示（对话框）
     */
    private void showStopServicePrompt() {
        int result = JOptionPane.showConfirmDialog(
            this,
            "服务正在运行中，需要先停止服务才能修改配置（文件目录、端口号等）。\n是否停止服务？",
            "提示",
            JOptionPane.YES_NO_OPTION
        );
        
        // A yes answer stops the service and asks stopService to open settings when its worker
        // finishes; a no answer leaves everything running.
        if (result == JOptionPane.YES_OPTION) {
            stopService(true);
        }
    }
    
    /**
     * 显示设置面板
     */
    private void showSettingsPanel() {
        // 更新标题栏显示当前实例名称
        InstanceConfig inst = config.getCurrentInstance();
        // Refreshes the settings fields and the auto-start button text from the current instance
        // before showing the settings card, so edits start from stored values and not from
        // leftovers of another instance. With no current instance, the card is shown as it is.
        if (inst != null) {
            // 更新标题
            Component[] comps = ((JPanel)((JPanel)cardPanel.getComponent(0)).getComponent(0)).getComponents();
            for (Component comp : comps) {
                if (comp instanceof JPanel) {
                    for (Component inner : ((JPanel)comp).getComponents()) {
                        if (inner instanceof JLabel) {
                            JLabel label = (JLabel) inner;
                            if (label.getText() != null && label.getText().startsWith("设置 - ")) {
                                label.setText("设置 - " + inst.getName());
                            }
                        }
                    }
                }
            }
            
            // These fields are used without a null check; they exist once createSettingsPanel has
            // run inside initUI.
            videoDirField.setText(inst.getVideoDir());
            dataDirDisplayLabel.setText(inst.getDataDirPath());
            portField.setText(String.valueOf(inst.getPort()));
            // 更新名称输入框
            if (nameField != null) {
                nameField.setText(inst.getName());
            }
            updateAutoStartButtonText();
        }
        ((CardLayout) cardPanel.getLayout()).show(cardPanel, "settings");
    }
    
    /**
     * 显示主面板
     */
    private void showMainPanel() {
        // Reloads the current instance and re-probes its port before switching cards, so the main
        // view shows both fresh settings and fresh service status.
        loadAndDisplayConfig();
        checkServiceStatus();
        ((CardLayout) cardPanel.getLayout()).show(cardPanel, "main");
    }
}
