package com.borland.datastore;

import com.borland.dx.dataset.Designable;
import com.borland.jb.util.EventMulticaster;

/**
 * Setters change settings. While the log is open, getters report openSettings, a copy taken at
 * open, and changes reach the store only through applySettings.
 */
public class TxManager implements Designable, Runnable {
	AnchorHeader settings;
	AnchorHeader activeSettings;
	AnchorHeader openSettings;
	transient int birthStamp;
	private transient CipherKey logFileSet;
	transient long checkpointLsn;
	DatabaseEngine logStore;
	TxStoreLink logManager;
	private String bLogDir;
	private EventMulticaster eventMulticaster;
	private Thread checkpointThread;
	private long nextCheckpointLsn;
	private long lastCheckLsn;
	private long lastCheckpointTarget;
	private int sameCheckpointCount;
	FileStatusLog logWriter;
	boolean open;

	boolean recovering;
	/** Copied from the store when the log opens; a limited cache keeps the log small. */
	boolean cacheSizeLimited;
	long lastLsn;
	PrintLogContext logContext;
	public static final int MAX_PREALLOCATE_COUNT = 128;
	public static final int MIN_PREALLOCATE_COUNT = 0;
	public static final int DEFAULT_PREALLOCATE_COUNT = 0;
	public static final int MAX_CHECK_FREQUENCY = 2147483647;
	public static final int MIN_CHECK_FREQUENCY = 8192;
	public static final int DEFAULT_CHECK_FREQUENCY = 12582912;
	public static final int MAX_LOG_BLOCK_SIZE = 16;
	public static final int MIN_LOG_BLOCK_SIZE = 4;
	public static final int DEFAULT_LOG_BLOCK_SIZE = 4;
	public static final int MAX_OPEN_LOGS = 16;
	public static final int MIN_OPEN_LOGS = 2;
	public static final int DEFAULT_OPEN_LOGS = 2;
	public static final int DEFAULT_MOBILE_LOG_SIZE = 131072;
	public static final int DEFAULT_LOG_SIZE = 67108864;
	public static final int MIN_LOG_SIZE = 131072;
	
	public TxManager() {
		settings = new AnchorHeader();
		// unset until given: the open takes the kept ones (AnchorHeader.takeKept)
		settings.syncMode = -1;
		settings.cacheSize = -1;
		openSettings = null;
	}

	/**
	 * Stores the checkpoint lsn and birth value on the given manager without touching the open
	 * log.
	 */
	public static void setBirthStamp(TxManager header, long checkpointLsn, int birthValue) {
		header.setCheckpointLsn(checkpointLsn);
		header.setBirthValue(birthValue);
	}

	final int getLogNumber() {
		return logManager.getFileCount();
	}

	final CipherKey getLogFileSet() {
		return logFileSet;
	}

	private final AnchorHeader getActiveSettings() {
		return open ? openSettings : settings;
	}

	final AnchorHeader getSettings() {
		return settings;
	}

	final int getEnabledFlag() {
		return settings.syncMode;
	}

	final void setEnabledFlag(int flag) {
		settings.syncMode = flag;
	}

	final void setBirthValue(int birth) {
		birthStamp = birth;
	}

	public int getPreallocateCount() {
		return open ? openSettings.cacheSize : settings.cacheSize;
	}

	public synchronized void setPreallocateCount(int val) {
		settings.cacheSize = val;
		applySettings();
	}

	public final boolean isEnabled() {
		// Enabled whenever syncMode is anything but 1. setEnabled writes only 0 or 1.
		return settings.syncMode != 1;
	}

	public final void setEnabled(boolean val) {
		if (val)
			settings.syncMode = 0;
		else
			settings.syncMode = 1;
		applySettings();
	}

	void dropUnneededLogs() {
		// Check preconditions for dropping logs
		TxStoreLink manager = this.logManager;
		DatabaseEngine store = this.logStore;
		if (!open || manager == null || store == null)
			return;
		AnchorHeader header = store.anchor;
		if (header == null)
			return;

		StringBuffer buf = new StringBuffer();
		long lFirstLiveLsn = manager.appendStatus(buf);
		if (header.magic == 67 || header.magic == 65)
			lFirstLiveLsn = manager.appendMirrorStatus(buf, lFirstLiveLsn);
		synchronized (this) {
			if (!open)
				return;
			DatabaseEngine current = this.logStore;
			// The high 32 bits of an lsn hold the log number. Logs are dropped only when the last
			// checkpoint lies in a log after the first one kept, and a first live lsn is known.
			if (current.anchor.snapshotId >> 32 > current.getFirstLogNumber() && lFirstLiveLsn != 0) {
				// Never drop past the last checkpoint. The remarks are replaced to say the
				// checkpoint set the bound.
				if (lFirstLiveLsn > this.openSettings.snapshotId) {
					buf.setLength(0);
					buf.append("Min lsn is checkLsn");
					lFirstLiveLsn = this.openSettings.snapshotId;
				}
				if (this.logContext != null && this.logContext.logSystem) {
					logContext.print(1024, "Drop unneeded logs.  Min lsn:  ");
					logContext.print(1024, Long.toHexString(lFirstLiveLsn));
					logContext.print(1024, ".  Remarks:  ");
					logContext.print(1024, buf.toString());
					logContext.print(1024, "  Last checkpoint lsn:  ");
					logContext.println(1024, Long.toHexString(this.openSettings.snapshotId));
				}
				try {
					// A failed drop leaves the logs in place and is not reported.
					current.dropLogsBefore(lFirstLiveLsn);
				} catch (Exception exception) {
				}
			}
			// The next checkpoint is measured from the current lsn whether or not logs were
			// dropped.
			this.nextCheckpointLsn = current.getCurrentLsn();
		}
	}

	public void run() {
		try {
			TxStoreLink manager = this.logManager;
			if (manager != null) {
				long lFirstLiveLsn = manager.appendStatus(null);
				DatabaseEngine logStore = this.logStore;
				if (lFirstLiveLsn > this.lastCheckLsn && logStore != null) {
					try {
						AnchorHeader header = logStore.anchor;
						if (logStore != null && header != null) {
							manager.attachTx(this);
							// lastCheckLsn advances only after attachTx succeeds.
							this.lastCheckLsn = header.snapshotId;
						}
					} catch (Exception exception) {
						if (this.logContext != null)
							logContext.printStackTraceEx(1024, exception);
					}
					dropUnneededLogs();
					if (this.logContext != null && this.logContext.logSystem)
						logContext.println(1024, "Checkpoint complete.  Open==" + this.open + " Min Lsn:  "
								+ Long.toHexString(lFirstLiveLsn) + " last checkLsn:  "
								+ Long.toHexString(this.lastCheckLsn) + " next check point:  "
								+ Long.toHexString(this.nextCheckpointLsn));
				} else {
					synchronized (this) {
						if (this.open)
							this.nextCheckpointLsn = this.logStore.getCurrentLsn();
					}
				}
			}
			// Clearing this lets checkpointIfDue start the next checkpoint.
			this.checkpointThread = null;
		} catch (Throwable throwable) {
			this.checkpointThread = null;
			return;
		}
	}

	/**
	 * At most one checkpoint thread runs at a time, and none while closed or recovering. The store
	 * is flushed first so the current lsn is up to date. A checkpoint starts only once the log has
	 * grown more than the check frequency past nextCheckpointLsn.
	 */
	final synchronized void checkpointIfDue() {
		if (!this.open || this.recovering)
			return;
		if (this.checkpointThread != null)
			return;
		logStore.flush();
		if (lsnDistance(getMaxLogSize(), logStore.getCurrentLsn(), nextCheckpointLsn) <= getCheckFrequency())
			return;
		// sameCheckpointCount counts consecutive starts with an unchanged target.
		if (nextCheckpointLsn == lastCheckpointTarget) {
			++sameCheckpointCount;
		} else {
			lastCheckpointTarget = nextCheckpointLsn;
			sameCheckpointCount = 0;
		}
		TxStoreLink mgr = logManager;
		checkpointThread = new Thread(this,
				"CheckPoint:" + (mgr == null ? null : mgr.getBaseName()));
		checkpointThread.start();
	}

	/**
	 * Lsns split into a log number (high 32 bits) and a low-bit offset, with capacity bytes per
	 * log. For capacity 131072, limit (3<<32)+100 and hysteresis (2<<32)+50000, the result is
	 * 131072+100-50000 = 81172. A hysteresis ahead of limit gives 0.
	 */
	static final long lsnDistance(long capacity, long limit, long hysteresis) {
		int limitHigh = (int) (limit >> 32);
		int hysteresisHigh = (int) (hysteresis >> 32);
		if (hysteresis > limit)
			return 0;
		if (limitHigh == hysteresisHigh)
			return limit - hysteresis;
		return (long) (limitHigh - hysteresisHigh) * capacity + (limit & Integer.MAX_VALUE) - (hysteresis & Integer.MAX_VALUE);
	}

	final void setEventMulticaster(EventMulticaster multicaster) {
		eventMulticaster = multicaster;
	}

	/**
	 * Status log files are named after the log with their generation: 0 is the newest.
	 */
	final String makeStatusLogName(int generation) {
		return getLogName() + "_STATUS_" + generation + ".txt";
	}

	final int getNewestLogId() {
		return 0;
	}

	/**
	 * The generation of the oldest status log file still on disk.
	 */
	final int getOldestLogId() {
		int generation = 0;
		while (BlockStream.getAbsoluteFile(makeStatusLogName(generation + 1)).exists())
			generation++;
		return generation;
	}

	/** The database's name, in the A log directory when one is set: the log files are named after it. */
	final String getLogName() {
		return getLogName(getALogDir());
	}

	private final String getLogName(String dir) {
		String base = logManager.getBaseName();
		return dir == null ? base : new java.io.File(dir, new java.io.File(base).getName()).getPath();
	}

	/**
	 * Status logging brackets the store close, shutDownBegin before it and shutDownEnd after.
	 * Every reference is cleared so open can start again.
	 */
	synchronized void shutDown(long lsn, boolean force) {
		if (open && logWriter != null)
			logWriter.shutDownBegin(getLogName());
		if (logStore != null) {
			logStore.close(lsn, force);
			logStore = null;
		}
		if (open) {
			open = false;
			if (logWriter != null) {
				logWriter.shutDownEnd(getLogName());
			}
		}
		setLogWriterEnabled(false);
		logManager = null;
		openSettings = null;
	}

	/**
	 * Creating the writer attaches it to logStore, so the store must already exist.
	 */
	private final void setLogWriterEnabled(boolean flag) {
		if (flag) {
			if (logWriter == null) {
				logWriter = new FileStatusLog();
				logWriter.logContext = logContext;
				logStore.setStatusLog(logWriter);
			}
		} else if (logWriter != null) {
			logWriter.close();
			logWriter = null;
		}
	}

	/**
	 * Calling this while open only replaces logContext.
	 */
	synchronized void open(CipherKey fileSet, PrintLogContext context, boolean create) {
		logContext = context;
		if (!open) {
			// Set before the copy below so the open snapshot gets it. Since the manager is still
			// closed, applySettings does not reopen anything.
			if (recovering && settings.logSize == 0)
				setMaxLogSize(131072);
			// The settings kept in the anchor file (defaults, and the status log off, without one).
			AnchorHeader kept = new AnchorHeader();
			kept.lockState = 0;
			if (!create && BlockStream.fileExists(getAnchorName())) {
				// An anchor header with modifiedAt set asks AnchorFile to read the file, not make it anew.
				AnchorHeader known = new AnchorHeader();
				known.modifiedAt = 1L;
				AnchorFile file = new AnchorFile(null, settings, getAnchorName(), known, 0);
				try {
					kept = file.getAnchor();
					settings.magic = kept.magic;
					// the last checkpoint, where recovery starts
					settings.snapshotId = kept.snapshotId;
				} finally {
					file.close();
				}
			}
			// The kept settings stand unless this open sets its own (at creation, or ALTER_DATABASE's),
			// which are kept in the anchor for later opens.
			if (settings.takeKept(kept))
				writeAnchor();
			// a log that is off keeps no directory in the anchor (TxLogFile.packHeader): its files go
			// beside the database
			if (settings.syncMode == 1)
				settings.ownerName = null;
			// a new A log directory: the log files move there and the log goes on in them
			if (!java.util.Objects.equals(settings.ownerName, kept.ownerName))
				DatabaseEngine.moveLogs(getLogName(kept.ownerName), getLogName(), (int) (kept.snapshotId >> 32));
			openSettings = settings.copy();
			activeSettings = logManager.getSession();
			// The store must exist before setLogWriterEnabled, which attaches the writer to it. No
			// status log is kept during recovery.
			logStore = new DatabaseEngine();
			if (!recovering)
				setLogWriterEnabled(isRecordStatus() || activeSettings.isLocked());
			logManager.setCursor(logStore);
			logStore.setTxManager(this);
			logFileSet = fileSet;
			logStore.start(create);
			nextCheckpointLsn = openSettings.snapshotId;
			lastCheckLsn = nextCheckpointLsn;
			// Set last, so getters keep reading settings until the store has started.
			open = true;
		}
	}

	final boolean isOpen() {
		return open;
	}

	/**
	 * The anchor file beside the database keeps, across restarts, the mirror configuration in magic
	 * and the log's settings, the A log directory among them.
	 */
	final String getAnchorName() {
		return logManager.getBaseName() + "_ANCHOR.jds";
	}

	/**
	 * Writes settings to both replicas of the anchor file.
	 */
	final synchronized void writeAnchor() {
		// modifiedAt set opens an anchor file that is already there instead of making it anew
		AnchorHeader known = new AnchorHeader();
		known.modifiedAt = BlockStream.fileExists(getAnchorName()) ? 1L : 0L;
		// the log directory is kept with a modified anchor (TxLogFile.packHeader)
		settings.modifiedAt = System.currentTimeMillis();
		// the checkpoint, which a log that is off keeps as lastTxId (TxLogFile.packHeader)
		settings.lastTxId = settings.snapshotId;
		AnchorFile file = new AnchorFile(null, settings, getAnchorName(), known, 0);
		try {
			file.writeAnchor(settings.copy());
			file.writeAnchor(settings.copy());
		} finally {
			file.close();
		}
	}

	synchronized void setLogManager(TxStoreLink manager) {
		logManager = manager;
	}

	/**
	 * Changes made while closed wait for the next open. While open, the store is reopened to pick
	 * them up.
	 */
	private final void applySettings() {
		if (open)
			logManager.reopenStore();
	}

	public boolean isSoftCommit() {
		return getActiveSettings().mode == 1;
	}

	public synchronized void setSoftCommit(boolean val) {
		if (val)
			settings.mode = 1;
		else
			settings.mode = 0;
		applySettings();
	}

	public int getCheckFrequency() {
		// A stored 0 reports DEFAULT_CHECK_FREQUENCY, the value in force, open or closed.
		int frequency = getActiveSettings().blockSize;
		return frequency == 0 ? DEFAULT_CHECK_FREQUENCY : frequency;
	}

	public synchronized void setCheckFrequency(int val) {
		settings.blockSize = val;
		applySettings();
	}

	public final boolean isRecordStatus() {
		return getActiveSettings().lockState == 1;
	}

	public final synchronized void setRecordStatus(boolean val) {
		if (val)
			settings.lockState = 1;
		else
			settings.lockState = 0;
		applySettings();
	}

	static final int defaultMaxLogSize() {
		int mobileLogSize = DEFAULT_MOBILE_LOG_SIZE;
		return DEFAULT_LOG_SIZE;
	}

	public int getMaxLogSize() {
		int size = getActiveSettings().logSize;
		return size == 0 ? defaultMaxLogSize() : size;
	}

	public synchronized void setMaxLogSize(int val) {
		settings.logSize = val;
		applySettings();
	}

	public int getMaxOpenLogs() {
		// A stored 0 reports DEFAULT_OPEN_LOGS.
		int count = getActiveSettings().threadCount;
		return count == 0 ? DEFAULT_OPEN_LOGS : count;
	}

	public synchronized void setMaxOpenLogs(int val) {
		settings.threadCount = val;
		applySettings();
	}

	public final String getBLogDir() {
		return bLogDir;
	}

	public final String getALogDir() {
		return getActiveSettings().ownerName;
	}

	public synchronized void setBLogDir(String val) {
		bLogDir = val;
		// Setting either log directory also sets settings.closed.
		settings.closed = true;
		applySettings();
	}

	public synchronized void setALogDir(String val) {
		settings.ownerName = val;
		settings.closed = true;
		applySettings();
	}

	public final int getLogBlockSize() {
		// DEFAULT_LOG_BLOCK_SIZE is in units of 1024, as setLogBlockSize takes them.
		int size = getActiveSettings().pageSize;
		return size == 0 ? DEFAULT_LOG_BLOCK_SIZE : size / 1024;
	}

	final void setCheckpointLsn(long lsn) {
		checkpointLsn = lsn;
	}

	/**
	 * Stored in bytes but exposed as a multiple of 1024: setLogBlockSize(8) stores 8192, and
	 * getLogBlockSize then returns 8 while closed.
	 */
	public final void setLogBlockSize(int val) {
		settings.pageSize = val * 1024;
	}
}
