/*
 * Downloads every feed and image that the configured sections need, so that DataAccess and
 * ImageAccess hold them before they are used. start launches a low-priority runner thread that
 * calls setupTransactions twice: first a counting pass that only tallies top-level transactions
 * into totalWork, then a real pass. The real pass goes section by section, queuing transactions
 * into three levels and running the levels in order. Each level gets its own download thread,
 * which starts feed loads through DataAccess and image loads on separate threads, and waits
 * whenever more than one is in the shared running list. The onDataReady and onDataError callbacks
 * find the transaction in activeLevel by the id passed back, mark it complete, run its follow-up
 * runnable (which fills the next level) and advance a progress notification on the main thread.
 */
package com.zalralor.batchdownload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.actionbarsherlock.R;
import com.zalralor.app_553.About;
import com.zalralor.app_553.home.Home;
import com.zalralor.app_553.home.HomePro;
import com.zalralor.cache.DataAccess;
import com.zalralor.cache.ImageAccess;
import com.zalralor.constants.AppSections;
import com.zalralor.events.OnDataReadyAdapter;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractDataRowModel;
import com.zalralor.framework.AbstractFragmentActivity;
import com.zalralor.helpers.AppContext;
import com.zalralor.helpers.ConfigurationManager;
import com.zalralor.helpers.Logger;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.Validator;
import com.zalralor.models.DataRow;
import com.zalralor.models.MusicModel;
import com.zalralor.models.NewsModel;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible for ensuring ALL content is fully downloaded 
 * (data and any/all images). It does this by parsing all known categories from 
 * the config file, and then throwing all the relevant URLs at the cache to pull 
 * from the network and/or disk cache.
 *
 */
public class BatchDownloadManager extends OnDataReadyAdapter {

	/**
	 * Codes passed to sendNotification; each selects the ticker text and the notification flags.
	 */
	private static final int DOWNLOAD_STARTING 		= 0;
	private static final int DOWNLOAD_FINISHED 		= 1;
	private static final int DOWNLOAD_INTERRUPTED 	= 2;

	public static final String TAG = BatchDownloadManager.class.getName();
	
	/**
	 * Set by start and used only by sendNotification, to toggle fullscreen in pro builds.
	 */
	private AbstractFragmentActivity activity;

	/**
	 * The thread that runs both passes of setupTransactions; checkNetwork interrupts it to abandon
	 * the remaining levels and sections.
	 */
	private Thread runnerThread;
	/**
	 * Replaced by runTransactions for each level, so checkNetwork always interrupts the thread of
	 * the level that is running now.
	 */
	private Thread downloadThread;

	private RemoteViews contentView;
	private Notification notification;

	private NotificationManager noteMan;
	private ConfigurationManager confMan;
	
	/**
	 * Taken just before the real pass begins; setupTransactions subtracts it to log the total
	 * duration.
	 */
	private long startTimeMs;
	/**
	 * True only during the first pass. While it is set, startTransactions returns at once, so
	 * prepare methods only add top-level transactions and bump totalWork.
	 */
	private boolean isCounting;

	/**
	 * Bound to the main looper so that notification updates and window flag changes posted from
	 * worker threads run on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * workDone counts callbacks and totalWork counts queued transactions; updateProgress divides
	 * one by the other for the progress bar.
	 */
	private volatile int workDone;
	private volatile int totalWork;

	/**
	 * The level currently being run. Callback ids are used as indexes into this list, so it must
	 * point at the right level before that level's transactions start.
	 */
	private volatile List<Transaction> activeLevel;
	private volatile List<Transaction> firstLevel;
	private volatile List<Transaction> secondLevel;
	private volatile List<Transaction> thirdLevel;
	/**
	 * Transactions whose download has started but whose callback has not arrived; the download
	 * thread waits on its size.
	 */
	private volatile List<Transaction> running;

	/**
	 * Both managers are fetched from the application context, so construction needs no activity;
	 * start supplies one later.
	 */
	public BatchDownloadManager() {
		Logger.logd(TAG, "BatchDownloadManager() construction");
		this.confMan = ConfigurationManager.getConfig(AppContext.get());
		this.noteMan = (NotificationManager) AppContext.get().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Does nothing if the network is down when called: no thread is started and no notification is
	 * shown.
	 */
	public void start(AbstractFragmentActivity activity) {
		this.activity = activity;
		
		if (Utils.isNetworkUp()) {
			this.runnerThread = ThreadFactory.newThread(new Runnable() {
				public void run() {
					// Count total transactions
					BatchDownloadManager.this.isCounting = true;
					BatchDownloadManager.this.setupTransactions();
					BatchDownloadManager.this.isCounting = false;

					// Reset structures
					BatchDownloadManager.this.firstLevel.clear();
					Factory.resetIdGenerator();

					Logger.loge(TAG, "Batch download starting; total work: " + String.valueOf(BatchDownloadManager.this.totalWork));

					BatchDownloadManager.this.startTimeMs = System.currentTimeMillis();

					// Posted before the real pass, so on the main looper it runs before any
					// updateProgress post and creates contentView and notification, which
					// updateProgress uses.
					BatchDownloadManager.this.handler.post(new Runnable() {
						public void run() {
							sendNotification(DOWNLOAD_STARTING);
						}
					});
					// Second pass with isCounting false: the same sections are prepared again and
					// actually downloaded.
					BatchDownloadManager.this.setupTransactions();
				}

			}, StringHelper.build(TAG, "->runnerThread.start()"));

			// Minimum priority keeps the batch from competing with the UI thread.
			this.runnerThread.setPriority(Thread.MIN_PRIORITY);;
			this.runnerThread.start();
		}
	}

	/**
	 * Runs one section at a time: prepare queues its top-level feed, then startTransactions blocks
	 * until all three levels are done and clears them. The finish steps (preference flag, log,
	 * notification) run only on a real pass that checkNetwork did not interrupt.
	 */
	private void setupTransactions() {
		Logger.logd(TAG, "setupTransactions() starting");

		 // Stays suspended through the counting pass, because neither final branch runs while
		 // isCounting is set; only the end of the real pass turns it back on.
		 DataAccess.setSuspendTimeoutNotifications(true);
		
		// Fresh lists on each pass replace whatever the counting pass left behind.
		this.firstLevel		= new ArrayList<Transaction>();
		this.secondLevel	= new ArrayList<Transaction>();
		this.thirdLevel		= new ArrayList<Transaction>();
		
		// Synchronized because the download thread adds to it while callback threads remove from
		// it.
		this.running 		= Collections.synchronizedList(new ArrayList<Transaction>());

		this.prepareCategories();
		// Category feeds run only if at least one category section was found; every other enabled
		// section below always queues a top-level feed.
		if (!this.firstLevel.isEmpty()) this.startTransactions();

		// Each section is prepared and then fully run, all three levels, before the next section
		// starts, so only one section's transactions are in the lists at a time.
		if (this.confMan.hasSection(AppSections.SPEAKERS)) {
			this.prepareItems(5);
			this.startTransactions();
		}
		
		if (this.confMan.hasSection(AppSections.DIRECTORY)) {
			this.prepareItems(6);
			this.startTransactions();
		}
		
		if (this.confMan.hasSection(AppSections.ITEMS)) {
			this.prepareItems(1);
			this.startTransactions();
		}
		
		if (this.confMan.hasSection(AppSections.TOUR) || this.confMan.hasSection(AppSections.SESSIONS)) {
			this.prepareTour();
			this.startTransactions();
		}

		if (this.confMan.hasSection(AppSections.ATTENDEES)) {
			this.prepareAttendees();
			this.startTransactions();
		}

		if (this.confMan.hasSection(AppSections.DISCOGRAPHY)) {
			this.prepareDiscography();
			this.startTransactions();
		}

		if (this.confMan.hasSection(AppSections.FAVORITES)) {
			this.prepareFavorites();
			this.startTransactions();
		}

		if (this.confMan.hasSection(AppSections.FEATURES)) {
			this.prepareFeatures();
			this.startTransactions();
		}

		if (this.confMan.hasSection(AppSections.MUSIC)) {
			this.prepareMusic();
			this.startTransactions();
		}

		if (this.confMan.hasSection(AppSections.NEWS)) {
			this.prepareNews();
			this.startTransactions();
		}

		if (this.confMan.hasSection(AppSections.PHOTOS)) {
			this.preparePhotos();
			this.startTransactions();
		}

		if (this.confMan.hasSection(AppSections.LOCATIONS)) {
			this.prepareLocations();
			this.startTransactions();
		}

		if (this.confMan.hasSection(AppSections.ROSTER)) {
			this.prepareRoster();
			this.startTransactions();
		}

		if (this.confMan.hasSection(AppSections.MENUS)) {
		}

		// Always runs, whatever the configuration: the application image and backgrounds are
		// fetched last.
		this.prepareMiscellaneous();
		this.startTransactions();
		
		if (!this.isCounting && Thread.currentThread().isInterrupted()) {
			// Interrupted by checkNetwork: the batch is abandoned, not marked finished.
			DataAccess.setSuspendTimeoutNotifications(false);
		} else if(!this.isCounting) {
			PreferenceManager prefMan = new PreferenceManager();

			prefMan.setBooleanPreference("batchDownloadFinished", true);

			long finishedAt = System.currentTimeMillis();
			long duration = finishedAt - this.startTimeMs;

			// Example: a duration of 125000 ms gives minutes = 2 and seconds = (125000 - 120000) /
			// 1000 = 5.
			long minutes = duration / 1000 / 60;
			long seconds = (duration - (minutes * 60 * 1000)) / 1000;

			Logger.logi(TAG, StringHelper.build("Batch download has finished in -> ", 
					String.valueOf(minutes), " minutes, ", String.valueOf(seconds), " seconds"));

			this.handler.post(new Runnable() {
				public void run() {
					BatchDownloadManager.this.sendNotification(DOWNLOAD_FINISHED);
				}});
			
			DataAccess.setSuspendTimeoutNotifications(false);
		}
	}

	private void startTransactions() {

		// Counting pass: the transactions stay queued, and totalWork only reflects top-level
		// entries, because follow-up runnables run only from callbacks.
		if(this.isCounting) return;

		// Levels must run in this order: follow-up runnables from completed first-level
		// transactions fill secondLevel, and second-level ones fill thirdLevel, so a level is only
		// complete once the one before it has finished.
		this.activeLevel = this.firstLevel;
		this.beginLevelAndMonitor(this.activeLevel);

		this.activeLevel = this.secondLevel;
		this.beginLevelAndMonitor(this.activeLevel);

		this.activeLevel = this.thirdLevel;
		this.beginLevelAndMonitor(this.activeLevel);

		// Empties the lists so the next section's prepare method starts from empty levels.
		this.clearTransactions();
	}

	private void clearTransactions() {
		this.firstLevel.clear();
		this.secondLevel.clear();
		this.thirdLevel.clear();
	}

	/**
	 * Blocks the calling thread until every transaction in the level is marked complete, polling
	 * every three seconds. An interrupt ends the wait and leaves the interrupt flag set, so later
	 * levels are not started.
	 */
	private void beginLevelAndMonitor(List<Transaction> transactionLevel) {

		// Once checkNetwork has interrupted the runner thread, every later level and section
		// returns here without starting any download.
		if (Thread.currentThread().isInterrupted()) return;

		this.runTransactions(transactionLevel);

		// An empty level counts as finished, so no sleep happens for it.
		while (!isLevelFinished(transactionLevel)) {
			// Check level for completion every three seconds until done
			try {
				// Asks for garbage collection on every poll, between the image loads that
				// getBitmapAndRecycle recycles.
				System.gc();
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	// checks a list of transactions for completion. If all are done, returns 
	// true
	private boolean isLevelFinished(List<Transaction> list) {
		// Starts true, so an empty list reports finished.
		boolean isFinished = true;

		// Iterate through each transaction and see if it has finished running. 
		// If not, isFinished is set to false and the loop stops.
		for (Transaction trx : list) {
			if (!trx.isComplete()) {
				isFinished = false;
				break;
			}
		}

		return isFinished;
	}

	// Handles the actual running of the transactions. Accepts a list of 
	// transactions to run
	private void runTransactions(final List<Transaction> list) {

		// Shared by the image branch below to skip URLs that are already cached.
		final ImageAccess images = ImageAccess.getInstance();
		// Reset at the start of each level's run, so callbacks can treat an id as a position in
		// the level.
		Factory.resetIdGenerator();

		// One thread per level walks the list and starts downloads. The calling thread returns at
		// once and is left to poll in beginLevelAndMonitor.
		this.downloadThread = ThreadFactory.newThread(new Runnable() {
			public void run() {
				Iterator<Transaction> itr = list.iterator();

				// The interrupt set by checkNetwork stops the walk after the current transaction;
				// transactions not yet reached are never started.
				while (itr.hasNext() && !BatchDownloadManager.this.downloadThread.isInterrupted()) {

					// Loops without sleeping until a callback removes an entry. A new download is
					// added only when at most one is running, so no more than two run at once.
					while (BatchDownloadManager.this.running.size() > 1) {
						// Wait for transaction slot
					}

					Transaction trx = itr.next();
					final String url = trx.getUrl();

					switch (trx.getType()) {						
					case Image:
						final int id = trx.getId();
						boolean isImgPresent = images.exists(url);

						// Empty URLs and cached images are marked complete with no callback, so
						// workDone does not advance for them, and continue also skips
						// checkNetwork.
						if (Utils.isEmpty(url) || isImgPresent) {
							trx.setComplete(true);
							continue;
						} else {
							// Added before its thread starts, so the slot is already counted when
							// the next iteration checks running.size().
							BatchDownloadManager.this.running.add(trx);

							// Each missing image is loaded on its own thread. That thread reports
							// back through onDataReady with the transaction id, which clears its
							// running slot and marks it complete.
							Thread thread = ThreadFactory.newThread(new Runnable() {
								public void run() {
									BatchDownloadManager.this.getBitmapAndRecycle(url);
									BatchDownloadManager.this.onDataReady("image", "image", id);
								}
							}, StringHelper.build(TAG, "->runTransactions(): TransactionType.Image"));

							thread.setPriority(Thread.MIN_PRIORITY);;
							thread.start();
						}

						break;
					case DataFeed:
						boolean isFeedPresent = DataAccess.isOnDisk(url);

						// A feed already on disk with no follow-up runnable is marked complete
						// without fetching and without a callback.
						if (isFeedPresent && trx.getFinishedRunnable() == null) {
							trx.setComplete(true);
							continue;
						} else {
							// A feed with a follow-up runnable is requested even if it is on disk,
							// because the runnable needs the returned rows to queue the next
							// level.
							BatchDownloadManager.this.running.add(trx);
							// Passes this manager as the listener and the transaction id as the
							// callback argument, which onDataReady or onDataError uses to index
							// activeLevel.
							DataAccess.getInstance().getData(
									url,
									true,
									trx.getFeedType(),
									BatchDownloadManager.this,
									60000L,
									trx.getId());
						}

						break;
					default:
						break;
					}

					// Reached only for transactions that started a download, so the network is
					// checked once per download.
					BatchDownloadManager.this.checkNetwork();
				}
			}
		}, StringHelper.build(TAG, "-> runTransactions().downloadThread"));

		this.downloadThread.setPriority(Thread.MIN_PRIORITY);;
		this.downloadThread.start();
	}

	private void getBitmapAndRecycle(String url) {
		final ImageAccess db = ImageAccess.getInstance();
		// Only the load matters here. The bitmap is recycled right away, so nothing is held beyond
		// what getImage stores along the way.
		WeakReference<Bitmap> bm = new WeakReference<Bitmap>(db.getImage(url, AppContext.get()));

		if(bm.get() != null)
			bm.get().recycle();
		else {
			// A null first result gets exactly one more attempt; a second null is left alone.
			bm = new WeakReference<Bitmap>(db.getImage(url, AppContext.get()));
			if(bm.get() != null)
				bm.get().recycle();
		}
	}

	// Invoked after each transaction that starts a download; aborts the batch 
	// if the network stays down
	private void checkNetwork(){
		// Allows one five-second grace period before treating the network as lost.
		if (!Utils.isNetworkUp()) {
			// wait 5 seconds and try again
			Utils.sleep(5000);
		}

		// The check is repeated after the wait, so only a network that stays down abandons the
		// batch.
		if (!Utils.isNetworkUp()) {
			this.handler.post(new Runnable() {
				public void run() {
					BatchDownloadManager.this.sendNotification(DOWNLOAD_INTERRUPTED);
				}});

			// Interrupting both threads ends the download loop. The runner thread interrupt stops
			// its monitoring and skips the remaining levels.
			this.downloadThread.interrupt();
			this.runnerThread.interrupt();
		}
	}

	/**
	 * Builds or updates one notification whose text and flags depend on the code. It must run on
	 * the main thread, where all callers post it.
	 */
	private void sendNotification(int notificationCode) {

		final int icon = R.drawable.icon;
		Context appContext = AppContext.get();
		// Tier 2 counts as pro: tapping the notification then opens HomePro instead of Home, and
		// the fullscreen toggle below applies.
		boolean isPro = (this.confMan.getTier() == 2);
		Class<?> homeClass = isPro ? HomePro.class : Home.class;

		Intent notificationIntent = new Intent(appContext, homeClass);
		// CLEAR_TOP with SINGLE_TOP brings an existing home activity to the front instead of
		// stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, 
				notificationIntent, 0);

		String startingText = appContext.getString(R.string.downloading_all_content);

		if (notificationCode == DOWNLOAD_FINISHED) {
			startingText = appContext.getString(R.string.downloading_content_finished);
		} else if (notificationCode == DOWNLOAD_INTERRUPTED) {
			startingText = appContext.getString(R.string.downloading_content_interrupted);
		}

		// The notification and its view are created once and reused; the ticker and the progress
		// flags are set anew on each call.
		if (this.notification == null) {
			this.notification = new Notification(icon, 
					startingText, System.currentTimeMillis());
		}

		this.notification.tickerText = startingText;
		// The ongoing and no-clear flags are cleared on every call, so only a STARTING call leaves
		// the notification pinned.
		this.notification.flags &= ~(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR);
		this.notification.flags |= Notification.FLAG_HIGH_PRIORITY;

		if (this.contentView == null) {
			this.contentView = new RemoteViews(appContext.getPackageName(), 
					R.layout.notification_with_progress);
		}

		this.contentView.setImageViewResource(R.id.image, R.drawable.icon);
		this.contentView.setTextViewText(R.id.progress_text, startingText);

		this.notification.contentIntent = contentIntent;
		this.notification.contentView = this.contentView;

		if (notificationCode == DOWNLOAD_STARTING) {
			this.notification.flags |= Notification.FLAG_ONGOING_EVENT;	
			this.notification.flags |= Notification.FLAG_NO_CLEAR;
		} else if (notificationCode == DOWNLOAD_FINISHED) {
			this.notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// The finished state fills the bar to 100 out of 100, because updateProgress stops
			// updating once it reaches 99 percent.
			this.contentView.setProgressBar(R.id.notification_progress, 100, 100, false);
		} else if (notificationCode == DOWNLOAD_INTERRUPTED) {
			// Set autocancel on - the user doesn't need to do anything
			this.notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}

		// Uses the same id as updateProgress, so every state and progress update replaces this
		// single notification.
		this.noteMan.notify(BatchDownloadManager.TAG.hashCode(), this.notification);

		// For pro apps, briefly leave fullscreen
		if(isPro) {
			// Leaves fullscreen after 500 ms and restores it at 2500 ms, so the status bar and the
			// notification show for about two seconds. Both steps use the activity passed to
			// start.
			this.handler.postDelayed(new Runnable(){
				public void run() {
					activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} }, 500);

			// Return to fullscreen
			this.handler.postDelayed(new Runnable(){
				public void run() {
					activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} }, 2500);
		}
	}

	/**
	 * Posted to the main handler after every callback; it reuses contentView and notification,
	 * which the STARTING post created earlier.
	 */
	private Runnable updateProgress = new Runnable() {
		public void run() {

			BigDecimal op1 = new BigDecimal(BatchDownloadManager.this.workDone);
			BigDecimal op2 = new BigDecimal(BatchDownloadManager.this.totalWork);
			// Rounded to two decimals and then scaled. Example: 37 of 120 gives 0.3083, which
			// rounds to 0.31, so the bar shows 31.
			BigDecimal div = op1.divide(op2, 2, BigDecimal.ROUND_HALF_UP);
			BigDecimal result = div.multiply(new BigDecimal(100));
			int percent = result.intValue();

			Logger.loge(TAG, StringHelper.build("Batch work done: ", String.valueOf(BatchDownloadManager.this.workDone), 
					" of ", String.valueOf(BatchDownloadManager.this.totalWork)));

			// At 99 and above the bar is left alone. Example: 119 of 120 rounds to 0.99, which
			// gives 99, so no update is made, and the FINISHED notification later sets the bar to
			// 100.
			if (percent < 99) {
				BatchDownloadManager.this.contentView.setProgressBar(R.id.notification_progress, 100, percent, false);
				BatchDownloadManager.this.noteMan.notify(BatchDownloadManager.TAG.hashCode(), 
						BatchDownloadManager.this.notification);
			}
		}
	};

	/*================================================================================================*
	 *	BEGIN CONTENT TYPE PREPARATION															   	  *
	 *================================================================================================*/

	private void prepareCategories() {

		// Goes through every configured section and picks out the category variants, those whose
		// names contain the categories prefix plus an underscore.
		Hashtable<String, String> secMap = this.confMan.getAllSections();

		for (String section : secMap.keySet()) {
			if (this.confMan.hasSection(section)) {

				if (section.contains(StringHelper.build(AppSections.CATEGORIES, "_"))) {
					// The part that getSplitStringPart returns for index 1 of the underscore split
					// is looked up in the section-to-controller map to find the controller that
					// serves these categories.
					String coreSection = StringHelper.getSplitStringPart(
							section, "_", 1);
					final String controller = this.confMan.getSectionToControllerMap().get(coreSection);
					String url = this.confMan.getCategoriesUrl(controller);

					final Transaction trx = Factory.newTransaction(url, AppSections.CATEGORIES);

					this.firstLevel.add(trx);
					this.totalWork++;

					// Runs from onDataReady once the category feed has rows. For each row it
					// queues the row image, plus the category's items feed when both the id and
					// its URL are non-empty.
					Runnable finished = new Runnable() {
						public void run() {
							for (DataRow row : trx.getResults()) {
								String img = row.getValue("row_image");
								BatchDownloadManager.this.secondLevel.add(Factory.newTransaction(img,
										Transaction.TransactionType.Image));
								BatchDownloadManager.this.totalWork++;

								String categoryId = row.getValue("id");
								String categoryItemsUrl = BatchDownloadManager.this.confMan.getCategorizedSectionUrl(controller, categoryId);

								if(!Utils.isEmpty(categoryId) && !Utils.isEmpty(categoryItemsUrl)) {
									Transaction trxItems = Factory.newTransaction(
											categoryItemsUrl, BatchDownloadManager.this.confMan.getControllerToSectionMap().get(controller));
									BatchDownloadManager.this.secondLevel.add(trxItems);
									BatchDownloadManager.this.totalWork++;
								}
							}
						}};

						trx.setFinishedRunnable(finished);
				}
			}
		}
	}

	/**
	 * Queues the attendee list. Its follow-up adds each attendee's thumbnail and, when a country
	 * is present, the matching flag image, all in the second level.
	 */
	private void prepareAttendees() {
		String controller = this.confMan.getAttendeesUrl();
		final Transaction trx = Factory.newTransaction(controller, AppSections.ATTENDEES);

		this.firstLevel.add(trx);
		this.totalWork++;

		Runnable finished = new Runnable() {
			public void run() {
				for (DataRow row : trx.getResults()) {

					String attendeeImgUrl = row.getValue(R.string.K_THUMBNAIL);
					BatchDownloadManager.this.secondLevel.add(Factory.newTransaction(attendeeImgUrl, 
							Transaction.TransactionType.Image));

					BatchDownloadManager.this.totalWork++;

					String country = row.getValue(R.string.K_COUNTRY);

					if(!Utils.isEmpty(country)) {
						String flagUrl = BatchDownloadManager.this.confMan.getFlagUrl(country);
						BatchDownloadManager.this.secondLevel.add(Factory.newTransaction(flagUrl, 
								Transaction.TransactionType.Image));
						BatchDownloadManager.this.totalWork++;
					}
				}
			}};

			trx.setFinishedRunnable(finished);
	}

	/**
	 * Queues the first news feed. Its follow-up adds one image and one detail feed per row to the
	 * second level.
	 */
	private void prepareNews() {
		String controller = this.confMan.getNewsUrl(1, "0");
		final Transaction trx = Factory.newTransaction(controller, AppSections.NEWS);

		this.firstLevel.add(trx);
		this.totalWork++;

		Runnable finished = new Runnable() {
			public void run() {
				boolean isTwitter;

				NewsModel model = (NewsModel)trx.getDataModel();
				model.getNewsType("twitter");

				for (DataRow row : trx.getResults()) {
					isTwitter = false;

					if (model.getType(row) == "twitter") {
						isTwitter = true;
					}

					// When isTwitter is set, the row's fullsize value is used as the image URL;
					// otherwise the thumbnail value is used.
					String img = "";
					if (!isTwitter) {
						img = row.getValue("thumbnail");
					} else {
						// Dig deeper for twitter news
						img = row.getValue("fullsize");
					}

					BatchDownloadManager.this.secondLevel.add(Factory.newTransaction(img, 
							Transaction.TransactionType.Image));
					BatchDownloadManager.this.totalWork++;

					final Transaction detail = Factory.newTransaction(
							BatchDownloadManager.this.confMan.getNewsDetailUrl(row.getValue("guid")),
							AppSections.NEWS_PREVIEW);
					BatchDownloadManager.this.secondLevel.add(detail);
					BatchDownloadManager.this.totalWork++;

					// Only when isTwitter is set does the detail feed get a follow-up, which
					// queues the first detail row's thumbnail in the third level.
					if (isTwitter) {
						Runnable detailFinished = new Runnable() {
							public void run() {
								String img = detail.getResults().get(0).getValue("thumbnail");
								BatchDownloadManager.this.thirdLevel.add(Factory.newTransaction(img, 
										Transaction.TransactionType.Image));
								BatchDownloadManager.this.totalWork++;
							}};

							detail.setFinishedRunnable(detailFinished);							
					}
				}
			}};

			trx.setFinishedRunnable(finished);
	}

	/**
	 * Queues the photo feed; each row with a non-empty fullsize URL adds that image, and
	 * isMoroImageUrl matches also add a rewritten variant.
	 */
	private void preparePhotos() {
		final String controller = this.confMan.getPhotosUrl("0");
		final Transaction trx = Factory.newTransaction(controller, AppSections.PHOTOS);

		this.firstLevel.add(trx);
		this.totalWork++;

		Runnable finished = new Runnable() {
			public void run() {
				for (DataRow row : trx.getResults()) {
					String backup = row.getValue("fullsize");

					if (!Utils.isEmpty(backup)) {

						// Also fetch the thumbnail variant of Moro image URLs
						if (Validator.isMoroImageUrl(backup)) {
							// Needs at least six tokens after the split; with fewer, an
							// ArrayIndexOutOfBoundsException inside the callback is caught and
							// logged by onDataReady after the transaction has been marked
							// complete.
							String[] tokens = backup.split("/");
							tokens[4] = "100";
							tokens[5] = "c";
							StringBuffer sb = new StringBuffer();

							// Joins the tokens back with a slash between each pair; the empty
							// token after http: restores the double slash.
							int cnt = 0;
							for (String t : tokens) {
								if (cnt > 0) {
									sb.append("/");
								}
								sb.append(t); 
								cnt++;
							}

							String backupThumbnail = sb.toString();
							BatchDownloadManager.this.secondLevel.add(Factory.newTransaction(backupThumbnail, 
									Transaction.TransactionType.Image));
							BatchDownloadManager.this.totalWork++;
						}
						BatchDownloadManager.this.secondLevel.add(Factory.newTransaction(row.getValue("fullsize"), 
								Transaction.TransactionType.Image));
						BatchDownloadManager.this.totalWork++;
					}
				}
			}};

			trx.setFinishedRunnable(finished);
	}

	/**
	 * Features have no follow-up runnable, so a feed already on disk is marked complete without a
	 * fetch or a callback.
	 */
	private void prepareFeatures() {
		final String controller = this.confMan.getFeaturesUrl("0");
		final Transaction trx = Factory.newTransaction(controller, AppSections.FEATURES);

		this.firstLevel.add(trx);
		this.totalWork++;
	}

	/**
	 * Queues the locations feed; each row adds its icon plus a detail feed, and the detail's
	 * follow-up queues its header image in the third level.
	 */
	private void prepareLocations() {
		final String controller = this.confMan.getLocationsUrl(null,null,"0");
		final Transaction trx = Factory.newTransaction(controller, AppSections.LOCATIONS);

		this.firstLevel.add(trx);
		this.totalWork++;

		Runnable finished = new Runnable() {
			public void run() {
				for (DataRow row : trx.getResults()) {
					// First pass at images
					String img = row.getValue("icon_imgurl");
					BatchDownloadManager.this.secondLevel.add(Factory.newTransaction(img, 
							Transaction.TransactionType.Image));
					BatchDownloadManager.this.totalWork++;

					// Second pass at images
					final Transaction detail = Factory.newTransaction(BatchDownloadManager.this.confMan.getLocationsDetailUrl(row.getValue("id")),
							AppSections.LOCATIONS_PREVIEW);
					BatchDownloadManager.this.secondLevel.add(detail);
					BatchDownloadManager.this.totalWork++;

					Runnable detailFinished = new Runnable() {
						public void run() {
							// Reads the first row of the detail results; an empty result throws,
							// and onDataReady catches and logs that after marking the detail
							// complete.
							String header = detail.getResults().get(0).getValue("imgurl");
							BatchDownloadManager.this.thirdLevel.add(Factory.newTransaction(header, 
									Transaction.TransactionType.Image));
							BatchDownloadManager.this.totalWork++;
						}};

						detail.setFinishedRunnable(detailFinished);
				}
			}};

			trx.setFinishedRunnable(finished);
	}

	/**
	 * Queues the favorites index; its follow-up adds each row's imgurl image to the second level.
	 */
	private void prepareFavorites() {
		final String controller = this.confMan.getFavoritesUrl("index", null);
		final Transaction trx = Factory.newTransaction(controller, AppSections.FAVORITES);

		this.firstLevel.add(trx);
		this.totalWork++;

		Runnable finished = new Runnable() {
			public void run() {
				for (DataRow row : trx.getResults()) {
					String img = row.getValue("imgurl");
					BatchDownloadManager.this.secondLevel.add(Factory.newTransaction(img, 
							Transaction.TransactionType.Image));
					BatchDownloadManager.this.totalWork++;
				}
			}};

			trx.setFinishedRunnable(finished);
	}

	/**
	 * Queues the tour list; per row, a preview feed goes to the second level, and its follow-up
	 * queues the first preview row's flyer_image in the third level.
	 */
	private void prepareTour() {
		final String controller = this.confMan.getToursUrl("0");
		final Transaction trx = Factory.newTransaction(controller, AppSections.TOUR);

		this.firstLevel.add(trx);
		this.totalWork++;

		Runnable finished = new Runnable() {
			public void run() {
				for (DataRow row : trx.getResults()) {
					String guid = row.getValue("guid");
					final Transaction preview = Factory.newTransaction(
							BatchDownloadManager.this.confMan.getToursDetailUrl(guid),
							AppSections.TOUR_PREVIEW);
					BatchDownloadManager.this.secondLevel.add(preview);
					BatchDownloadManager.this.totalWork++;

					// For second pass
					Runnable previewFinished = new Runnable() {
						public void run() {
							String src = preview.getResults().get(0).getValue("flyer_image");
							BatchDownloadManager.this.thirdLevel.add(Factory.newTransaction(src, 
									Transaction.TransactionType.Image));
							BatchDownloadManager.this.totalWork++;
						}};

						preview.setFinishedRunnable(previewFinished);
				}
			}};

			trx.setFinishedRunnable(finished);
	}

	/**
	 * Queues the roster feed; its follow-up adds each row's headshot image to the second level.
	 */
	private void prepareRoster() {
		String controller = this.confMan.getRosterUrl("0");
		final Transaction trx = Factory.newTransaction(controller, AppSections.ROSTER);

		this.firstLevel.add(trx);
		this.totalWork++;

		Runnable finished = new Runnable() {
			public void run() {
				for (DataRow row : trx.getResults()) {
					String rosterImgUrl = row.getValue("headshot");
					BatchDownloadManager.this.secondLevel.add(Factory.newTransaction(rosterImgUrl, Transaction.TransactionType.Image));
					BatchDownloadManager.this.totalWork++;
				}
			}};

			trx.setFinishedRunnable(finished);
	}

	/**
	 * Queues the discography list; each row adds its cfimage plus a detail feed, and the detail's
	 * cfimage goes to the third level.
	 */
	private void prepareDiscography() {
		String controller = this.confMan.getDiscographyUrl("0");
		final Transaction trx = Factory.newTransaction(controller, AppSections.DISCOGRAPHY);

		this.firstLevel.add(trx);
		this.totalWork++;

		Runnable finished = new Runnable() {
			public void run() {
				for (DataRow row : trx.getResults()) {
					String discImg = row.getValue("cfimage");
					BatchDownloadManager.this.secondLevel.add(Factory.newTransaction(discImg, 
							Transaction.TransactionType.Image));
					BatchDownloadManager.this.totalWork++;
					
					final Transaction detail = Factory.newTransaction(
							BatchDownloadManager.this.confMan.getDiscographyDetailUrl(row.getValue("guid")), 
									AppSections.DISCOGRAPHY_PREVIEW);
					
					BatchDownloadManager.this.secondLevel.add(detail);
					BatchDownloadManager.this.totalWork++;
					
					Runnable detailFinished = new Runnable() {
						public void run() {
							String img = detail.getResults().get(0).getValue("cfimage");
							BatchDownloadManager.this.thirdLevel.add(Factory.newTransaction(img, 
									Transaction.TransactionType.Image));
							BatchDownloadManager.this.totalWork++;
						}};

						detail.setFinishedRunnable(detailFinished);
				}
			}};

			trx.setFinishedRunnable(finished);
	}

	/**
	 * Shared by the speakers, directory and items sections, which differ only in itemType; every
	 * list is fetched with the items feed type.
	 */
	private void prepareItems(int itemType) {
		String initUrl = this.confMan.getItemsUrl(itemType, "0");
		final Transaction trx = Factory.newTransaction(initUrl, AppSections.ITEMS);

		this.firstLevel.add(trx);
		this.totalWork++;

		Runnable finished = new Runnable() {
			public void run() {
				for (DataRow row : trx.getResults()) {
					String thumbUrl = row.getValue("img");
					BatchDownloadManager.this.secondLevel.add(Factory.newTransaction(thumbUrl, 
							Transaction.TransactionType.Image));
					BatchDownloadManager.this.totalWork++;

					final Transaction detail = Factory.newTransaction(
							BatchDownloadManager.this.confMan.getItemsDetailUrl(row.getValue("id")),
							AppSections.ITEMS_PREVIEW);
					BatchDownloadManager.this.secondLevel.add(detail);
					BatchDownloadManager.this.totalWork++;

					Runnable detailFinished = new Runnable() {
						public void run() {
							String img = detail.getResults().get(0).getValue("img");
							BatchDownloadManager.this.thirdLevel.add(Factory.newTransaction(img, 
									Transaction.TransactionType.Image));
							BatchDownloadManager.this.totalWork++;
						}};

						detail.setFinishedRunnable(detailFinished);
				}
			}};

			trx.setFinishedRunnable(finished);
	}

	/**
	 * Queues two comment feeds that differ only in their last argument, 1 and -1; neither has a
	 * follow-up.
	 */
	private void prepareFanwall() {
		final String controller = this.confMan.getCommentsUrl("fanwall", this.confMan.getBandId(), "1", 1);
		final Transaction trxByDate = Factory.newTransaction(controller, AppSections.FAN_WALL);

		this.firstLevel.add(trxByDate);
		this.totalWork++;

		final String controller2 = this.confMan.getCommentsUrl("fanwall", this.confMan.getBandId(), "1", -1);
		final Transaction trxNearby = Factory.newTransaction(controller2, AppSections.FAN_WALL);

		this.firstLevel.add(trxNearby);
		this.totalWork++;
	}

	/**
	 * Queues the menus index; follow-ups put section feeds and then item-detail feeds into
	 * firstLevel instead of the deeper levels.
	 */
	private void prepareMenus() {
		String controller = this.confMan.getMenusUrl("index", null);
		final Transaction trx = Factory.newTransaction(controller, AppSections.MENUS);

		this.firstLevel.add(trx);
		this.totalWork++;

		Runnable finished = new Runnable() {
			public void run() {
				for (DataRow row : trx.getResults()) {
					String sectionUrl = BatchDownloadManager.this.confMan.getMenusUrl("section", row.getValue("guid"));
					final Transaction trxSection = Factory.newTransaction(sectionUrl, AppSections.MENUS_SECTION);

					BatchDownloadManager.this.firstLevel.add(trxSection);
					BatchDownloadManager.this.totalWork++;

					Runnable finished2 = new Runnable() {
						public void run() {
							for (DataRow row2 : trx.getResults()) {
								final Transaction trxPreview = new Transaction();
								trxPreview.setFeedType(AppSections.MENUS_ITEM_PREVIEW);
								trxPreview.setUrl(BatchDownloadManager.this.confMan.getMenusUrl("itemDetail", row2.getValue("guid")));

								BatchDownloadManager.this.firstLevel.add(trxPreview);
								BatchDownloadManager.this.totalWork++;
							}
						}};

						trxSection.setFinishedRunnable(finished2);
				}
			}};

			trx.setFinishedRunnable(finished);
	}

	/**
	 * Queues one top-users feed for each of four filters; each follow-up adds the profile images
	 * from its own rows.
	 */
	private void prepareTopUsers() {
		prepareTopUserFiltered("all");
		prepareTopUserFiltered("monthly");
		prepareTopUserFiltered("weekly");
		prepareTopUserFiltered("daily");
	}

	private void prepareTopUserFiltered(String filter) {
		String controller = this.confMan.getTopUsersUrl(filter);
		final Transaction trx = Factory.newTransaction(controller, AppSections.TOP_USERS);

		this.firstLevel.add(trx);
		this.totalWork++;

		Runnable finished = new Runnable() {
			public void run() {
				for (DataRow row : trx.getResults()) {
					String imgSrc = row.getValue("profile_image");
					BatchDownloadManager.this.secondLevel.add(Factory.newTransaction(imgSrc,
							Transaction.TransactionType.Image));
					BatchDownloadManager.this.totalWork++;
				}
			}};

			trx.setFinishedRunnable(finished);
	}

	/**
	 * Queues the music list; its follow-up reads the header from the data model, which onDataReady
	 * sets before running the follow-up.
	 */
	private void prepareMusic() {
		String controller = this.confMan.getMusicUrl("0");
		final Transaction trx = Factory.newTransaction(controller, AppSections.MUSIC);

		this.firstLevel.add(trx);
		this.totalWork++;

		Runnable finished = new Runnable() {
			public void run() {

				MusicModel model = (MusicModel)trx.getDataModel();
				// The header image is queued only when the model is present and has a non-empty
				// header.
				if (model != null && !Utils.isEmpty(model.getHeader())) {
					BatchDownloadManager.this.secondLevel.add(Factory.newTransaction(model.getHeader(), Transaction.TransactionType.Image));
					BatchDownloadManager.this.totalWork++;
				}

				for (DataRow row : trx.getResults()) {
					final Transaction detail = Factory.newTransaction(
							BatchDownloadManager.this.confMan.getMusicDetailUrl(row.getValue("guid")), 
							AppSections.MUSIC_PREVIEW);
					BatchDownloadManager.this.secondLevel.add(detail);
					BatchDownloadManager.this.totalWork++;

					Runnable detailFinished = new Runnable() {
						public void run() {
							String thumb = detail.getResults().get(0).getValue("thumbnail");
							BatchDownloadManager.this.thirdLevel.add(Factory.newTransaction(thumb, 
									Transaction.TransactionType.Image));
							BatchDownloadManager.this.totalWork++;
						}};

						detail.setFinishedRunnable(detailFinished);
				}
			}};

			trx.setFinishedRunnable(finished);
	}

	/**
	 * Top-level images only, with no follow-ups: the application image at the About screen's
	 * dimensions and every background URL.
	 */
	private void prepareMiscellaneous() {
		// Application image
		String appImageUrl = this.confMan.getApplicationImageUrl(About.IMG_WIDTH, About.IMG_HEIGHT);
		this.firstLevel.add(Factory.newTransaction(appImageUrl, Transaction.TransactionType.Image));
		this.totalWork++;

		// Backgrounds
		for(String backgroundUrl : this.confMan.getBackgroundUrls()) {
			this.firstLevel.add(Factory.newTransaction(backgroundUrl, Transaction.TransactionType.Image));
			this.totalWork++;
		}
	}
	
	/*================================================================================================*
	 *	END CONTENT TYPE PREPARATION															   	  *
	 *================================================================================================*/

	@Override
	public void onDataError(Exception e, String feedType, Object arg) {
		try {
			// The argument is the transaction id, used as a position in activeLevel. A wrong type
			// or an out-of-range index is caught and logged, and the transaction then stays
			// incomplete.
			int position = ((Integer) arg).intValue();
			Transaction t = this.activeLevel.get(position);

			// Removing the transaction frees a running slot for the download thread, and marking
			// it complete lets the level finish despite the error.
			this.running.remove(t);
			t.setComplete(true);

			Logger.loge(TAG, "EXCEPTION from feed in BatchDownloadManager.onDataError()  " + e.toString());
		} catch (Exception ex) {
			Logger.loge(TAG, "EXCEPTION in BatchDownloadManagert.OnDataError()  " + ex.toString());
		}

		// Counted as done even on failure, so progress keeps moving.
		this.workDone++;
		this.handler.post(this.updateProgress);
	}

	@Override
	public void onDataReady(Object data, String feedType, Object arg) {
		try {
			// Same id-to-index lookup as onDataError; the image threads pass their id the same
			// way.
			int args = ((Integer) arg).intValue();
			final Transaction t = this.activeLevel.get(args);

			this.running.remove(t);

			// Only row models add rows to the results; image callbacks pass a plain string, so
			// their results stay empty.
			if (data instanceof AbstractDataRowModel) {
				AbstractDataRowModel model = (AbstractDataRowModel) data;
				t.getResults().addAll(model.getData());
			}

			// Set before the follow-up runs, because follow-ups such as the news and music ones
			// read getDataModel.
			t.setDataModel(data);

			Runnable finished = t.getFinishedRunnable();
			try {
				if (finished != null) {
					// Runs on the callback's own thread and fills the next level before this
					// transaction counts as complete, so the level's monitor cannot move on first.
					finished.run();
				}
			} finally {
				// Marked complete even if the runnable throws; the exception is logged below.
				t.setComplete(true);
			}
		} catch (Exception e) {
			Logger.loge(TAG, "EXCEPTION in BatchDownloadManagert.OnDataReady()  " + e.toString());
		}

		// Advances even when the lookup or the follow-up threw, matching onDataError.
		this.workDone++;
		this.handler.post(this.updateProgress);
	}
}
