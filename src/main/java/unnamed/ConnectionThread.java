/*
 * Runs one background thread that sends one HTTP request at a time and feeds the reply to
 * PacketDispatcher. connect stores the command, body and URL in static fields, sets requested and
 * wakes the thread. run waits for that flag, opens or reuses an HttpTransfer, checks the status
 * code and the length and "RT" header, then reads a count of records (class id, length, payload)
 * and dispatches each one under the renderer lock while updating progress. A request made while
 * another is in flight is kept as the single pending request and is sent once run finishes the
 * current one; resetConnection drops the connection and clears the request state.
 */
package unnamed;

import zalbenix.main.GameScreen;
import zalbenix.main.ScreenStack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 网络连接管理类
 * 负责与游戏服务器进行数据交互
 */
public final class ConnectionThread extends Thread {
    /** 连接模式（1~3，默认2；模式1经 10.0.0.172 代理连接） */
    private static byte netMode;

    /** 账号（从存储读取） */
    protected static String account;

    /** 密码（从存储读取） */
    protected static String password;

    /** 外部设置的角色名（charname 头） */
    protected static String charName;

    /** 游戏服务器域名 */
    public static String serverDomain;

    /** servlet路径 */
    private static String servletPath;

    /** 当前请求的命令（_cmd 头） */
    protected static String requestCommand;

    /** 当前请求的请求体（null 时发 GET） */
    protected static String requestBody;

    /** 当前请求的重试标志 */
    private static boolean retryOnFail;

    /** 连接地址 */
    protected static String requestUrl;

    /** 待处理的命令（连接忙时暂存） */
    private static String pendingCommand;

    /** 待处理的请求体 */
    private static String pendingBody;

    /** 待处理的重试标志 */
    private static boolean pendingRetry;

    /** 开始时间戳 */
    private static long startTime;

    /** 中断请求 */
    private static boolean interrupted;

    /** 停止请求 */
    private static boolean stopped;

    /** 连接请求就绪标志 */
    private static boolean requested;

    /** 连接进行中标志 */
    private static boolean busy;

    /** 最后活动时间 */
    private static long lastActivityTime;

    /** 数据加载进度 */
    public static int progress;

    /** 连接线程实例（单例） */
    private static ConnectionThread instance;

    /** 当前网络连接 */
    private StreamConnection connection;

    /** 地址构建器 */
    private static StringBuffer buffer;

    /** 等待动画帧索引（0~2） */
    private static byte dotPhase;

    /** 等待动画帧计数器 */
    private static byte dotTick;

    /**
     * 私有构造函数
     */
    private ConnectionThread() {
        // No transfer object exists until run handles the first request and creates an
        // HttpTransfer.
        this.connection = null;
    }

    /**
     * 获取连接线程单例，首次调用时启动线程
     */
    public static ConnectionThread getInstance() {
        // The thread is created and started only on the first call; startTime is written here only
        // while it is still 0, so a value set earlier through setStartTime is kept.
        if (instance == null) {
            instance = new ConnectionThread();

            if (startTime == 0L) {
                startTime = System.currentTimeMillis();
            }
            instance.start();
        }
        return instance;
    }

    /**
     * 设置连接模式
     * 
     * @param mode 连接模式代码（1~3，其他值忽略）
     */
    public static void setNetMode(byte mode) {
        if (mode >= 1 && mode <= 3) {
            netMode = mode;
        }
    }

    /**
     * 获取当前连接模式代码
     */
    public static byte getNetMode() {
        return netMode;
    }

    /**
     * 判断是否为模式1（经代理连接）
     * 
     * @return true表示模式1
     */
    public static boolean isProxyMode() {
        return netMode == 1;
    }

    /**
     * 检查连接线程是否处于活动状态
     * 只要连接进行中或有待处理请求即返回true
     * 
     * @return 线程活动状态
     */
    public static boolean isActive() {
        return (requested || busy);
    }

    /**
     * 检查是否超时
     * 最后活动时间距今达到30秒即视为超时
     * 
     * @return 是否超时
     */
    public static boolean isTimedOut() {
        // Because lastActivityTime is 0 before any request and after resetConnection, this reports
        // a timeout in those states.
        return System.currentTimeMillis() - lastActivityTime >= 30000L;
    }

    /**
     * 设置账号
     * 
     * @param value 账号，null时设为空串
     */
    public static void setAccount(String value) {
        account = (value == null) ? "" : value;
    }

    /**
     * 获取账号
     */
    public static String getAccount() {
        return account;
    }

    /**
     * 设置密码
     * 
     * @param value 密码，null时设为空串
     */
    public static void setPassword(String value) {
        password = (value == null) ? "" : value;
    }

    /**
     * 获取密码
     */
    public static String getPassword() {
        return password;
    }

    /**
     * 设置角色名
     * @param name 角色名，null时设为空串
     */
    public static void setCharName(String name) {
        charName = (name == null) ? "" : name;
    }

    /**
     * 设置服务器servlet路径
     * @param path servlet路径
     */
    public static void setServletPath(String path) {
        servletPath = path;
    }

    /**
     * 设置游戏服务器域名
     * @param domain 游戏服务器域名
     */
    public static void setServerDomain(String domain) {
        serverDomain = domain;
    }

    /**
     * 设置开始时间
     * @param time 开始时间戳
     */
    public static void setStartTime(long time) {
        startTime = time;
    }

    /**
     * 获取开始时间
     */
    public static long getStartTime() {
        return startTime;
    }

    /**
     * 发起网络连接请求
     * 
     * @param command 命令
     * @param body 请求体
     * @param autoRetry 重试标志
     * @return true请求已提交，false请求未立即执行（网络异常或已暂存待处理）
     */
    public final boolean connect(String command, String body, boolean autoRetry) {
        // While GameContext reports frozen, nothing is queued. Instead, the panel whose id the
        // current screen holds under key 12 is reused as a two-choice error menu and pushed.
        if (GameContext.isFrozen()) {
            // 显示网络异常提示菜单
            ScreenStack screen = GameContext.getCurrentScreen();
            ItemPanel panel;
            // If there is no current screen or that panel is not registered, the call just returns
            // false and shows nothing.
            if (screen != null && (panel = BattleRegistry.find(screen.getValue(12))) != null) {
                TextElement title = (TextElement) panel.getItemById(-1);
                TextItem item0 = (TextItem) panel.getItemById(0);
                TextItem item1 = (TextItem) panel.getItemById(1);
                title.setLabel("联网异常，请选择返回位置");
                item0.setActionId(16777230);
                item0.setText("返回登录");
                item1.setActionId(16777223);
                item1.setText("退出游戏");
                screen.pushPage(panel);
            }

            return false;
        }

        // Only one pending slot exists, so later calls overwrite earlier ones. For example, if A
        // is in flight and B then C arrive, only C is sent after A. The caller gets false even
        // though the request will still go out.
        if (isActive()) {
            pendingCommand = command;
            pendingBody = body;
            pendingRetry = autoRetry;
            return false;
        }

        progress = 0;
        synchronized (this) {
            lastActivityTime = System.currentTimeMillis();
            retryOnFail = autoRetry;
            buffer.delete(0, buffer.length());

            // An empty or null command becomes "", while an empty or null body becomes null.
            if (command == null || command.equals("")) {
            	requestCommand="";
            } else {
            	requestCommand=command;
            }

            if (body == null || body.equals("")) {
            	requestBody=null;
            } else {
            	requestBody=body;
            }

            buffer.delete(0, buffer.length());

            // Mode 1 sends to a fixed proxy host followed by the servlet path; modes 2 and 3 build
            // the URL from serverDomain. buffer was cleared above, so no earlier URL text remains.
            if (isProxyMode()) {
                requestUrl = buffer.append("http://10.0.0.172:80").append(servletPath).toString();
            } else {
                requestUrl = buffer.append("http://").append(serverDomain).append(servletPath).toString();
            }
            // requested is set inside the lock, before notifyAll, so the waiting loop in run sees
            // it when it rechecks its condition.
            requested = true;
            notifyAll();
        }
        return true;
    }

    /**
     * 停止连接线程
     * 设置标志位并通知线程，然后关闭连接
     */
    public final void shutdown() {
        // stopped ends the outer loop in run, notifyAll wakes a waiting run, and interrupted makes
        // an in-flight read loop stop at its next check. Resetting the connection ends the
        // transfer itself.
        synchronized (this) {
            stopped = true;
            notifyAll();
            interrupted = true;

            try {
                if (this.connection != null) {
                    this.connection.reset();
                    this.connection = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 连接线程主执行方法
     * 持续监听连接请求并处理
     */
    public final void run() {
        while (!stopped) {
            // 等待连接请求；只在等待时持有锁，传输中 shutdown 可立即中断
            synchronized (this) {
                // Waiting in a loop rechecks both flags after every wakeup, including wakeups
                // caused by InterruptedException.
                while (!requested && !stopped) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // 继续等待
                    }
                }
            }

            if (!stopped) {
                // Clears any interrupt left over from an earlier transfer before this one starts.
                interrupted = false;
                busy = true;
                // 先置忙再清除请求标志，isActive 不会短暂变为 false
                requested = false;
                // With no current screen the request is dropped without network I/O, but the state
                // cleanup and pending-request step below still run.
                if (GameContext.getCurrentScreen() != null) {

                    int responseCode;
                    try {
                        try {
                            lastActivityTime = System.currentTimeMillis();

                            byte[] tempBuf;
                            // setNetMode and the static initializer keep netMode within 1 to 3, so
                            // this branch always runs. An existing HttpTransfer is reopened; any
                            // other connection is reset and replaced.
                            switch (netMode) {
                                case 1:
                                case 2:
                                case 3:
                                	if  (this.connection != null && this.connection instanceof HttpTransfer) {
                                		this.connection.open();
                                	} else {
	                                    if (this.connection != null) {
	                                        this.connection.reset();
	                                    }
	
	                                    this.connection = new HttpTransfer();
	                                    this.connection.open();
                                	}
                                    break;
                            }

                            this.connection.setHeaders();
                            // The body is skipped if shutdown set interrupted after the open.
                            if (!interrupted) {
                                this.connection.writeBody();
                            }
                            // A non-200 status closes the connection, and the thrown IOException
                            // is logged by the catch below.
                            if ((responseCode = this.connection.getResponseCode()) != 200) {
                                this.closeConnection();
                                throw new IOException("HTTP response code: " + responseCode);
                            }

                            tempBuf = new byte[128];
                            // The reply starts with a 4-byte total length, then 2 bytes that must
                            // be 'R','T'; a short read of the marker also counts as a bad header.
                            this.connection.readInto(4, tempBuf);
                            int totalLength = PacketReader.readIntFrom(tempBuf, 0);
                            int headerLen = this.connection.readInto(2, tempBuf);

                            // 数据头须为"RT"
                            boolean badHeader;
                            if (headerLen != 2 || tempBuf[0] != 'R' || tempBuf[1] != 'T') {
                                badHeader = true;
                            } else {
                                badHeader = false;
                            }

                            // With a bad header no records are processed; the finally block closes
                            // the connection again.
                            if (badHeader) {
                                this.closeConnection();
                            } else {
                                int receivedLen;
                                lastActivityTime = System.currentTimeMillis();

                                // The total length is only range-checked (1 to 1048575) and does
                                // not limit how much is read afterwards.
                                if (!interrupted && totalLength > 0 && totalLength < 1048576) {
                                    this.connection.readInto(4, tempBuf);
                                    int packetCount = PacketReader.readIntFrom(tempBuf, 0);
                                    receivedLen = 0;

                                    // Each record is a 2-byte class id, a 2-byte length and then
                                    // the payload; the loop ends early once interrupted is set.
                                    for (int i = 0; i < packetCount && !interrupted; ++i) {
                                        this.connection.readInto(2, tempBuf);
                                        short classId = PacketReader.readShortFrom(tempBuf, 0);
                                        this.connection.readInto(2, tempBuf);
                                        short packetLen = PacketReader.readShortFrom(tempBuf, 0);
                                        // The buffer only ever grows. It starts at 128 bytes, and
                                        // a 300-byte record replaces it with a 300-byte array that
                                        // later records reuse.
                                        if (tempBuf.length < packetLen) {
                                            tempBuf = new byte[packetLen];
                                        }

                                        // Only a complete payload is handed to the shared
                                        // PacketReader. A short read is logged and skipped, and
                                        // the loop moves on to the next record.
                                        if ((receivedLen = this.connection.readInto(packetLen, tempBuf)) == packetLen) {
                                            PacketReader.getInstance().setData(tempBuf, 0, packetLen);

                                            // Dispatch holds GameContext.renderer's monitor, so it
                                            // cannot overlap with other code synchronized on that
                                            // object.
                                            synchronized (GameContext.renderer) {
                                                PacketDispatcher.dispatch(classId);
                                            }

                                            PacketReader.getInstance().reset();

                                            if (GameScreen.loading) {
                                                int oldProgress = progress;
                                                // Progress is the share of records done; for
                                                // example, record index 2 of 8 gives 3*100/8 = 37.
                                                // sleep(0) is called only when the percentage
                                                // changes.
                                                progress = (i + 1) * 100 / packetCount;
                                                if (oldProgress != progress) {
                                                    try {
                                                        sleep(0L);
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        } else {
                                            GameContext.log("ConnData Error : classid = " + classId + ", atom_len = " + packetLen
                                                    + ", actual read = " + receivedLen);
                                        }
                                        // Refreshing the timestamp after every record makes
                                        // isTimedOut measure 30 s from the last record, not from
                                        // the start of the request.
                                        lastActivityTime = System.currentTimeMillis();
                                    }
                                }
                            }
                        } catch (IOException e) {
                            GameContext.log(e.toString());
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                        	// Whatever the outcome, the current screen is unpaused and the
                        	// connection is closed; anything thrown here is logged by the outer
                        	// catch.
                        	GameContext.getCurrentScreen().setPaused(false);
                            this.closeConnection();
                        }
                    } catch (Exception e) {
                        GameContext.log(e.toString());
                    }
                }

                // 清理网络工作状态
                GameContext.markNetworkCheck();
                GameScreen.lastLookTime = System.currentTimeMillis();

                // busy is cleared only after all processing and cleanup, so isActive stays true
                // for the whole transfer and connect keeps queuing during it.
                busy = false;
                interrupted = false;

                if (RecordStorage.isStoreOpen("swordRMS")) {
                    RecordStorage.closeSwordStore();
                }
                if (RecordStorage.isStoreOpen("srcRMS")) {
                    RecordStorage.closeSrcStore();
                }

                // 检查是否有待处理的请求
                synchronized (this) {
                    // busy and requested are both false at this point, so connect accepts the
                    // pending request and sets requested. The loop then picks it up without
                    // waiting.
                    if (pendingCommand != null) {
                        this.connect(pendingCommand, pendingBody, pendingRetry);
                        pendingCommand = null;
                        pendingBody = null;
                    }
                }
            }
        }
    }

    /**
     * 重置连接状态
     * @return 无实例时返回true；否则返回进行中请求的重试标志（无进行中请求时为false）
     */
    public static boolean resetConnection() {
        // Returns the retry flag of a request only when one is active. When no thread exists, it
        // returns true.
        GameContext.markNetworkCheck();
        if (instance != null) {
            boolean shouldRetry = false;
            if (isActive()) {
                shouldRetry = retryOnFail;
            }

            ConnectionThread ct = instance;

            try {
                if (ct.connection != null) {
                    ct.connection.reset();
                    ct.connection = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Clearing busy and requested makes isActive false, so the next connect is accepted at
            // once. retryOnFail and pendingRetry are not cleared here.
            interrupted = false;
            stopped = false;
            requested = false;
            busy = false;
            requestCommand = null;
            requestBody = null;
            requestUrl = null;
            pendingCommand = null;
            pendingBody = null;
            lastActivityTime = 0L;
            return shouldRetry;
        } else {
            return true;
        }
    }

    /**
     * 关闭当前连接
     */
    private void closeConnection() {
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (IOException e) {
            GameContext.log(e.toString());
        }
    }

    /**
     * 用writeUTF将字符串编码为字节数组（含长度前缀）
     * @param input 输入字符串
     * @return 编码后的字节数组，失败返回null
     */
    public static byte[] encodeString(String input) {
        // writeUTF emits a 2-byte big-endian length followed by modified UTF-8, so "ab" becomes 4
        // bytes. A null input or an encoding longer than 65535 bytes throws inside the try, and
        // null is returned.
        byte[] result = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;

        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeUTF(input);
            result = baos.toByteArray();
            baos.close();
            dos.close();
            baos = null;
        } catch (Exception e) {
            e.printStackTrace();

            try {
                if (baos != null) {
                    baos.close();
                }
                if (dos != null) {
                    dos.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 用readUTF将字节数组解码为字符串
     * @param data 输入字节数组
     * @return 解码后的字符串，解码失败返回null
     */
    public static String decodeString(byte[] data) {
        // The input must start with the same 2-byte length prefix; any exception, such as
        // truncated data, yields null.
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        String result = null;

        try {
            bais = new ByteArrayInputStream(data);
            dis = new DataInputStream(bais);
            result = dis.readUTF();
            bais.close();
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 设置加载状态文字并重置进度为0
     * @param status 状态文字
     */
    public static void setStatusText(String status) {
        // The text is stored in TextTable slot 99, which is the slot getStatusText reads.
        progress = 0;
        TextTable.put(99, status);
    }

    /**
     * 获取带进度百分比和等待动画的加载状态文字
     * @return 完整的状态描述文字，无状态文字时返回空串
     */
    public static String getStatusText() {
        String sourceText = TextTable.get(99);
        if(sourceText == null){
        	return "";
        }
        String dots;
        // dotPhase cycles through 0, 1 and 2 (one to three dots) and advances once every 11 calls,
        // because dotTick runs from 0 to 10 before it resets. For example, status "连接中" at
        // progress 37 in phase 1 gives "连接中 37%..".
        if (dotPhase >= 3) {
            dotPhase = 0;
        }

        if (dotPhase == 0) {
            dots = ".";
        } else if (dotPhase == 1) {
            dots = "..";
        } else {
            dots = "...";
        }

        if (dotTick++ >= 10) {
            dotTick = 0;
            dotPhase++;
        }

        return new StringBuffer().append(sourceText).append(" ").append(progress).append("%").append(dots).toString();
    }

    static {
        // Loads the stored account and net mode; a stored mode outside 1 to 3 falls back to 2, and
        // every other field starts from its idle default.
        String[] login = RecordStorage.loadAccount();
        account = login[0];
        password = login[1];
        netMode = RecordStorage.loadNetMode();
        if (netMode < 1 || netMode > 3) {
        	netMode = 2;
        }
        charName = "";
        serverDomain = "game-server.example";
        servletPath = "/GameSaga2_9991/gameservlet";
        requestCommand = "";
        requestBody = null;
        retryOnFail = false;
        requestUrl = "";
        pendingCommand = null;
        pendingBody = null;
        pendingRetry = false;
        startTime = 0L;
        interrupted = false;
        stopped = false;
        requested = false;
        busy = false;
        lastActivityTime = 0L;
        progress = 0;
        instance = null;
        buffer = new StringBuffer();
        dotPhase = 0;
        dotTick = 0;
    }
}
