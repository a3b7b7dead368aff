/*
 * Downloads an archive through native methods, extracts it onto external storage and then hands an
 * APK at a fixed path to the system installer. Button taps, dialogs and worker threads never
 * change the UI directly: they post integer codes to MainHandler, whose switch runs the java_*
 * step for each stage. The start button's behaviour and label follow mStartDownloadButtonStatus,
 * which moves from unstarted through downloading, paused, finished and installing to installed.
 * Extraction makes two passes over the archive on worker threads: the first counts entries and
 * uncompressed bytes, and the second writes the files and reports progress through fields that the
 * handler reads. m_installThreadrun is the shared stop flag that exit_pro clears before it joins
 * the workers.
 */
package cld.android.downloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NaviDownloader extends Activity {
	/**
	 * Name of the zip entry currently being counted or extracted; the worker threads write it and
	 * java_unzipUpdate reads it for the progress text.
	 */
	String filename;
	/**
	 * Entry count from the counting pass. It is incremented once per entry and never reset, and it
	 * is both the divisor for unzip progress and the target that success_unzip_filenmber must
	 * reach.
	 */
	int file_number;
	/**
	 * Total uncompressed bytes found by the counting pass, reset to 0 when that pass starts;
	 * java_closeUnzipDialog uses it for the free-space check.
	 */
	int file_total_size;
	/**
	 * One-based index of the entry being extracted, incremented before each entry is written.
	 */
	int unzip_file_id ;
	/**
	 * Number of entries extracted completely; when it equals file_number, the archive directory is
	 * deleted and the installer is launched.
	 */
	int success_unzip_filenmber;
	static {
		// Loads the native library when the class is initialised, before any of the native methods
		// below can be called.
		System.loadLibrary("cldnavidownloader");
	}
	 
	/**
	 * Byte total at the last progress post. It is static, so it keeps its value across activity
	 * instances in the same process.
	 */
	static int oldunzipsize = 0;
	ProgressDialog mProgressDialog = null;
	/**
	 * Holder of the MainHandler that every message in this class passes through.
	 */
	private MainThread mMainThread = null;
	/**
	 * Thread id that packAndSendMessage accepts as the receiver; no code in this class assigns it,
	 * so it stays 0.
	 */
	private int mMainThreadId = 0;
	private Button startButton;
	private Button cancleButton;
	private TextView progress_textview ;
	private TextView details_textview ;
	private TextView program_detail ;
	private ProgressBar mProgressbar;
	
	private final String INFORMATION_INIT_INFO = "正在初始化，请稍后...";
	
	/**
	 * Message codes carried in Message.what; MainHandler.handleMessage maps each one to a UI step
	 * or an error dialog and ignores any other value.
	 */
	private final int 	MSG_DOWNLOAD_STATUS_INIT = 0,
 						MSG_DOWNLOAD_STATUS_INIT_OVER = 1 ,
	                    MSG_DOWNLOAD_STATUS_START = 2 ,
						MSG_DOWNLOAD_STATUS_PAUSE = 3 ,
						MSG_DOWNLOAD_STATUS_CANLE = 4 ,
						MSG_DOWNLOAD_STATUS_DOWNLOADING = 5 ,
						MSG_DOWNLOAD_STATUS_FINISH = 6 ,
						MSG_DOWNLOAD_STATUS_UNZIP = 7 ,
						MSG_UNZIP_STATUS_UPDATA = 8 ,
						MSG_UNZIP_END = 9 ,
						MSG_CLOSE_PROCESSDIALOG_UNZIP = 10 ,
						MSG_ERR_HTTP_CONNECT = 11,
						MSG_ERR_HTTP_RESPONSE_TIMEOUT = 12,
						MSG_ERR_SERVER_REQUEST = 13,
						MSG_ERR_GET_PRODUCT_TYPE = 14,
						MSG_ERR_OTHERS = 15,
						MSG_ERR_GET_UNZIPFILENUMBER = 16,
						MSG_ERR_UNZIPFILE = 17;
						
    private final int SDCARD_STATUS_SUCCESS = 0x00 ,
    				  SDCARD_STATUS_UNMOUNT = 0x01 ,
    				  SDCARD_STATUS_FULL = 0x02 ;
    
    private final String NAVIONE = "NaviOne/";
    
    
    /**
     * Result codes compared with the value of initDownloadEnvirument in m_DownInitThread.
     * ERR_HTTP_CONNECT, ERR_HTTP_RESPONSE_TIMEOUT, ERR_SERVER_REQUEST and ERR_GET_PRODUCT_TYPE
     * each get their own message, and any other nonzero code becomes MSG_ERR_OTHERS.
     */
    private final int 
    			ERR_NONE                    = 0x0000,
    			ERR_PARAMETER               = ERR_NONE + 0x0001,
    			ERR_FILE_CREATE             = ERR_NONE + 0x0002,
    			ERR_FILE_CREATE_DIR         = ERR_NONE + 0x0003,
    			ERR_FILE_OPEN               = ERR_NONE + 0x0004,
    			ERR_FILE_READ               = ERR_NONE + 0x0005,
    			ERR_FILE_WRITE              = ERR_NONE + 0x0006,
    			ERR_FILE_SEEK               = ERR_NONE + 0x0007,
    			ERR_FILE_DELETE             = ERR_NONE + 0x0008,
    			ERR_FILE_NOT_FOUND          = ERR_NONE + 0x0009,
    
    			ERR_GET_STORAGE_CARD_PATH   = ERR_NONE + 0x000A,
    			ERR_GET_DISK_FREE_SPACE     = ERR_NONE + 0x000B,
    			ERR_LACK_OF_DISK_SPACE      = ERR_NONE + 0x000C,
    
    			ERR_RESULT_NOT_FOUND        = ERR_NONE + 0x000D,
    			ERR_THREAD_CREATE           = ERR_NONE + 0x000E,
    			ERR_THREAD_CANCEL           = ERR_NONE + 0x000F,
    			ERR_THREAD_EXIST            = ERR_NONE + 0x0010,
    			ERR_STRING_INIT				= ERR_NONE + 0x0011,
    			ERR_GET_MAP_VERSION			= ERR_NONE + 0x0012,
    			ERR_RESOURCE_INIT           = ERR_NONE + 0x0013,
    			ERR_UI_RES_LOAD				= ERR_NONE + 0x0014,
    			ERR_CORD_RES_LOAD			= ERR_NONE + 0x0015,
    			ERR_BMP_RES_LOAD			= ERR_NONE + 0x0016,
    			ERR_PATH_NOT_FOUND			= ERR_NONE + 0x0017,
    			ERR_MEMORY_ALLOC			= ERR_NONE + 0x0018,
    			ERR_PICTURE_SIZE			= ERR_NONE + 0x0019,
    			ERR_UNCOMPRESS  			= ERR_NONE + 0x001A,
    			ERR_RDNOTINIT				= ERR_NONE + 0x001B,
    			ERR_RD_INIT					= ERR_NONE + 0x001C,
    			ERR_GET_RDINFO				= ERR_NONE + 0x001D,
    			ERR_ADDR_SYSGROUP			= ERR_NONE + 0x001E,
    			ERR_ADDR_ADDREXIST			= ERR_NONE + 0x001F,
    			ERR_OUTOF_MAX_NUM			= ERR_NONE + 0x0020,
    			ERR_OUTOF_VALUE				= ERR_NONE + 0x0021,
    			ERR_DATA_INSTALL			= ERR_NONE + 0x0022,
    			ERR_SYMBOL_EXPRESS_LOAD		= ERR_NONE + 0x0023,
    			ERR_WALK_NAVI_INIT			= ERR_NONE + 0x0024,
    			ERR_GET_DEVICE_ID			= ERR_NONE + 0x0025,
    			ERR_DEVICE_ID_MISMATCH		= ERR_NONE + 0x0026,
    			
    			ERR_DOWNLOAD_BASE			= 200,
    			ERR_DATA_CHECKSUM_MISMATCH	= ERR_DOWNLOAD_BASE + 0x0001,
    			ERR_DATA_HALFBAKED			= ERR_DOWNLOAD_BASE + 0x0002,
    			ERR_DATA_DOWNLOADED			= ERR_DOWNLOAD_BASE + 0x0003,
    			ERR_SPLIT_TOOL_VERSION		= ERR_DOWNLOAD_BASE + 0x0004,
    			ERR_MAP_DATA_VERSION		= ERR_DOWNLOAD_BASE + 0x0005,
    			ERR_SERVER_REQUEST			= ERR_DOWNLOAD_BASE + 0x0006,
    			ERR_GET_PRODUCT_TYPE		= ERR_DOWNLOAD_BASE + 0x0007,
				ERR_HTTP_BASE               = 1000,
				ERR_HTTP_SOCKET_INIT        = 1001,
				ERR_HTTP_CONNECT            = 1002,
				ERR_HTTP_REQUEST_FORMAT     = 1003,
				ERR_HTTP_REQUEST_SEND       = 1004,
				ERR_HTTP_GET_RESPONSE       = 1005,
				ERR_HTTP_RECEIVE_DATA       = 1006,
				ERR_HTTP_RESPONSE_TIMEOUT   = 1007,
				ERR_HTTP_RECEIVE_INTERRUPT  = 1008;
    
    /**
     * Root under which the archive is extracted and the APK is expected.
     */
    private final String INFOR_DOWNLOADFILE_NAME = "/sdcard/";
    private String downloadPath = INFOR_DOWNLOADFILE_NAME;
    /**
     * Full archive path, built in java_unzipDownload from the native download directory and
     * product name. It is null until then, so both extraction threads must start after that
     * method.
     */
    private String zipFile = null;
    /**
     * Fixed APK path that installmainproapi hands to the installer.
     */
    private String mainapifile = INFOR_DOWNLOADFILE_NAME + "CarelandNavi.apk";  
    
    /**
     * Current stage of the start button; start_download_button_listener picks the next message
     * from it, and SetDownloadButtonStatus turns it into the label.
     */
    private int mStartDownloadButtonStatus = 0; 
    private final int 
    			START_DOWNLOAD_BUTTON_STATUS_UNSTART = 0 ;
    
    private final int 
    			START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_START = 1 , 
				START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_PAUSE = 2 ,
				START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_END = 3 ,
				START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_INSTALL = 4,
				START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_INSTALLED = 5;


	private int mCancelDownloadButtonStatus = 0 ; 
	
	
	/**
	 * Screen size captured in onCreate and returned by getScreenWidth and getScreenHeight.
	 */
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	private int mSDKVersion = 0;
	
	/**
	 * Shared stop flag for both extraction loops. Only exit_pro clears it and nothing sets it
	 * back, so after an exit request every remaining copy loop stops at its first check.
	 */
	private boolean m_installThreadrun = true;
	/**
	 * Running byte totals of the extraction pass: one for all entries, and one for the current
	 * entry, which unzipFile resets for each entry.
	 */
	int  unziptotalsize = 0 ;
	int  unziponefilesize = 0 ;
	
	
	/**
	 * Start button handler. The unstarted and paused stages both post MSG_DOWNLOAD_STATUS_START,
	 * downloading posts a pause, and finished posts MSG_DOWNLOAD_STATUS_UNZIP. The install stages
	 * post nothing, so taps during extraction are ignored.
	 */
	private View.OnClickListener start_download_button_listener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
			Message msg = new Message();
			
			if( mStartDownloadButtonStatus == START_DOWNLOAD_BUTTON_STATUS_UNSTART )
			{
				msg.what = MSG_DOWNLOAD_STATUS_START ;
				getMainHandler().sendMessage(msg);
			}
			else if( START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_START == mStartDownloadButtonStatus )
			{
				msg.what = MSG_DOWNLOAD_STATUS_PAUSE ;
				getMainHandler().sendMessage(msg);
			}
			else if( START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_PAUSE == mStartDownloadButtonStatus )
			{
				msg.what = MSG_DOWNLOAD_STATUS_START ;
				getMainHandler().sendMessage(msg);
			}
			else if(START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_END == mStartDownloadButtonStatus )
			{
				
				msg.what = MSG_DOWNLOAD_STATUS_UNZIP ;
				getMainHandler().sendMessage(msg);
			}
		}
	};
	
	/**
	 * Cancel button handler: before any download it ends the process at once; otherwise it routes
	 * through the handler to the confirmation in cancelDownloadDialog.
	 */
	private View.OnClickListener cancle_download_button_listener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
			if( mStartDownloadButtonStatus == START_DOWNLOAD_BUTTON_STATUS_UNSTART )
			{
				System.exit(0);
			}
			else
			{
				Message msg = new Message();
				msg.what = MSG_DOWNLOAD_STATUS_CANLE;
				getMainHandler().sendMessage(msg); 
			}
		}
	};
	
     /**
      * Builds the UI with the buttons and progress views hidden until initialisation finishes,
      * records the screen size and SDK level, shows the network warning and runs native
      * initialisation. Only after all of that does it create mMainThread.
      */
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         setContentView(R.layout.main);

     	 startButton = findViewById(R.id.start_download_button);
		 startButton.setOnClickListener(start_download_button_listener);
		 startButton.setVisibility(Button.INVISIBLE);
		 mStartDownloadButtonStatus = START_DOWNLOAD_BUTTON_STATUS_UNSTART;

		 cancleButton = findViewById(R.id.cancle_download_button);
		 cancleButton.setOnClickListener(cancle_download_button_listener);
		 cancleButton.setVisibility(Button.INVISIBLE);
         
         program_detail = findViewById(R.id.program_detail);
         progress_textview = findViewById(R.id.progress_textview);
         details_textview = findViewById(R.id.details_textview);
         mProgressbar = findViewById(R.id.progress_horizontal);
         
         program_detail.setVisibility(View.INVISIBLE);
         progress_textview.setVisibility(View.INVISIBLE);
         details_textview.setVisibility(View.INVISIBLE);
         mProgressbar.setVisibility(View.INVISIBLE);
         
         WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
         Display display = windowManager.getDefaultDisplay();
         mScreenWidth = display.getWidth();
         mScreenHeight = display.getHeight();
         mSDKVersion = Build.VERSION.SDK_INT ;
         System.out.println(mSDKVersion);
         
         // The dialog's OK callback runs after onCreate returns, so mMainThread exists by the time
         // the callback calls getMainHandler.
         openWarningDialog();
         
         this.initFiledAndMethod();
         
         this.mMainThread = new MainThread();
     }
     


 	/**
 	 * First extraction pass: counts entries and bytes, then always posts
 	 * MSG_CLOSE_PROCESSDIALOG_UNZIP, even after a counting error, so java_closeUnzipDialog decides
 	 * whether to go on. Like the other thread fields, it can be started only once per activity
 	 * instance, because Thread.start throws IllegalThreadStateException on a second call.
 	 */
 	private Thread m_installThread_init = new Thread(new Runnable()
		{
		    public void run() {
		 	   UnzipFile unzip = new UnzipFile();
		 	   unzip.getUnzipFilenumber(downloadPath, zipFile);
		 	   
		 	   Message unzip_init_msg = new Message();
			   unzip_init_msg.what = MSG_CLOSE_PROCESSDIALOG_UNZIP;
			   getMainHandler().sendMessage(unzip_init_msg);		 	 
		    }
		});
	/**
	 * Initialisation worker started by java_downloadInit. It checks storage, runs native init and
	 * sets the working subfolder, then posts either success or a mapped error code to the handler.
	 */
	private Thread m_DownInitThread = new Thread(new Runnable()
	{
	    public void run() {      	    	
	 	   // With -1 as the required size, any successful free-space query passes, because
	 	   // available bytes are never negative.
	 	   int ret = checkSDcard(-1);
	 	   if( ret != SDCARD_STATUS_SUCCESS)
	 	   {
	 		   if( ret == SDCARD_STATUS_UNMOUNT)
				   PopDialog(0, "找不到SD卡，请确认是否插入SD卡!");
				else
					PopDialog(0, "磁盘问题");
	 	   }
	 	   
	 	   
	 	   ret = initDownloadEnvirument();
	 	   
	 	   // Runs whatever the init result was, before that result is examined.
	 	   setPath(NAVIONE);
	 	   
		   if( ret == ERR_NONE )
		   {
			   Message initMessage = new Message();
			   initMessage.what = MSG_DOWNLOAD_STATUS_INIT_OVER;
			   getMainHandler().sendMessage(initMessage);
		   }
		   else
		   {
			   // The spinner is closed here on failure; on success java_downloadInitOver closes it
			   // instead.
			   closeProcessdialog();
			   Message init_err_msg = new Message();
			   init_err_msg.what = -1;
			   // Example: a result of 1002 (ERR_HTTP_CONNECT) posts code 11, while 203
			   // (ERR_DATA_DOWNLOADED) falls through to MSG_ERR_OTHERS.
			   if( ERR_HTTP_CONNECT== ret )
			   {
				   init_err_msg.what = MSG_ERR_HTTP_CONNECT;
			   }
			   else if( ERR_HTTP_RESPONSE_TIMEOUT== ret )
			   {
				   init_err_msg.what = MSG_ERR_HTTP_RESPONSE_TIMEOUT;
			   }
			   else if( ERR_SERVER_REQUEST == ret )
			   {
				   init_err_msg.what = MSG_ERR_SERVER_REQUEST;
			   }
			   else if( ERR_GET_PRODUCT_TYPE == ret )
			   {
				   init_err_msg.what = MSG_ERR_GET_PRODUCT_TYPE;
			   }
			   else if( ERR_NONE != ret )
			   {
				   init_err_msg.what = MSG_ERR_OTHERS;
			   }
			   
			   getMainHandler().sendMessage(init_err_msg);
		   }
	    }
	});
	/**
	 * Second extraction pass, started from java_closeUnzipDialog only after its space check
	 * passes.
	 */
	private Thread m_installThread = new Thread(new Runnable()
	{
	    public void run() {
	 	   UnzipFile unzip = new UnzipFile();
	 	   unzip.unzipFile(downloadPath, zipFile);
	   }
	});
 	

	/**
	 * Shows the spinner first, then starts the init worker; the message the worker posts later
	 * leads to the spinner being closed.
	 */
	private void java_downloadInit(){
		
		showProcessdialog(INFORMATION_INIT_INFO);
		
		m_DownInitThread.start();
	}
	
	private void java_downloadInitOver(){
 		
 		closeProcessdialog();
 		set_version_details();
	}
 	/**
 	 * Reveals the progress views and refreshes them from native state. The download-size space
 	 * check runs only from the unstarted stage, so resuming from a pause skips it.
 	 */
 	public void java_startDownload(){
 		
 		details_textview.setVisibility(View.INVISIBLE);
 		program_detail.setVisibility(View.VISIBLE);
        progress_textview.setVisibility(View.VISIBLE);
        mProgressbar.setVisibility(View.VISIBLE);
        progress_textview.setText(getInitProcessStatus());
        mProgressbar.setProgress(getdownloadprogress());
        
         	if( mStartDownloadButtonStatus == START_DOWNLOAD_BUTTON_STATUS_UNSTART )
         	{
         		long fileSize = getDownloadSize();
         		int ret = checkSDcard(fileSize);
         		
         		if( ret != SDCARD_STATUS_SUCCESS )
         		{
         			if( ret == SDCARD_STATUS_UNMOUNT)
         				PopDialog(0, "找不到SD卡，请确认是否插入SD卡!");
         			else
         			{
						// Required size in whole megabytes plus one: 5,000,000 bytes gives 4 + 1 =
						// 5.
						int size = (int) (fileSize / 1024 / 1024 ) + 1;
		 				PopDialog(0, "磁盘空间不足!\n解压需要大约"+size+"MB的空间"); 					
         			}
         			return ;
         		}
         		
         		
         	}


			// A download already at 100 percent goes straight to the finished stage without
			// calling startDownload.
			if( 100 == getdownloadprogress() )
			{
				mStartDownloadButtonStatus = START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_END ;
				SetDownloadButtonStatus();
			}
			else
			{
				mStartDownloadButtonStatus = START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_START ;
				SetDownloadButtonStatus();
				startDownload();
			}

 		
 	}
 	
 	/**
 	 * Refreshes the progress views and sets the paused stage and label before asking native code
 	 * to pause.
 	 */
 	public void java_pauseDownload(){
 		
 		mStartDownloadButtonStatus = START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_PAUSE ;
 		SetDownloadButtonStatus();
 		
 		progress_textview.setText(getInitProcessStatus());
 		mProgressbar.setProgress(getdownloadprogress());
 		pauseDownload();
 	}
 	
 	/**
 	 * Progress refresh for MSG_DOWNLOAD_STATUS_DOWNLOADING, which reads the status text and
 	 * percentage from native code.
 	 */
 	private void java_downloading(){
 		
 	     TextView str_downloadstatus = findViewById(R.id.progress_textview) ;
 	     str_downloadstatus.setText(getDownloadStatus());
 	     ProgressBar mProgressbar = findViewById(R.id.progress_horizontal);
 	     mProgressbar.setProgress(getdownloadprogress());
 		
 		
 	}
 	
 	/**
 	 * Marks the finished stage, so the next start-button tap begins extraction.
 	 */
 	public void java_finishDownload(){
 		
 		progress_textview.setText(getInitProcessStatus());
 		mProgressbar.setProgress(getdownloadprogress());
 		
 		mStartDownloadButtonStatus = START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_END;
 		SetDownloadButtonStatus();

 	}
 	
 	/**
 	 * Begins extraction: builds zipFile, hides the cancel button and disables the start button so
 	 * neither can interrupt, and launches the counting pass.
 	 */
 	public void java_unzipDownload(){
 		
 		
 		
 		showProcessdialog("正在检查文件");
 		
 		// zipFile must be set before m_installThread_init starts, because both passes read it.
 		zipFile = getDownloadPath() + getProName();
 		
 		cancleButton.setVisibility(Button.INVISIBLE);
 		startButton.setEnabled(false);
 		m_installThread_init.start();
 		
 		
 		
 	}

 	
 	/**
 	 * Handler step for MSG_UNZIP_STATUS_UPDATA; it reads fields that the extraction thread writes.
 	 */
 	private void java_unzipUpdate()
 	{
 		mStartDownloadButtonStatus = START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_INSTALL;
		 
		 program_detail .setText("解压进度");
		 // Percentage of entries already finished: with 10 entries and entry 4 in progress, (4 -
		 // 1) * 100 / 10 = 30. It relies on file_number being nonzero after the counting pass.
		 mProgressbar.setProgress((unzip_file_id-1)*100/file_number);
		 // Byte counts are shown in KB using integer division.
		 progress_textview.setText("共解压:" +unziptotalsize /1024+" KB\n"+"当前文件:" +filename+"\n      已解压大小:" +unziponefilesize /1024+"KB\n");
 	}
 	
 	
 	/**
 	 * Final step after every entry has been extracted: fills the bar, sets the exit label, then
 	 * opens the installer.
 	 */
 	private void java_unzipEnd() 
 	{	
 		ProgressBar mProgressbar = findViewById(R.id.progress_horizontal);
 		mProgressbar.setProgress(100);
 		
 		mStartDownloadButtonStatus = START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_INSTALLED;
 		SetDownloadButtonStatus();
 		
 		installmainproapi();
	}
	
	/**
	 * Runs after the counting pass: closes the spinner, then starts the real extraction only if
	 * free space covers the uncompressed total. Otherwise it shows a dialog whose OK ends the
	 * activity.
	 */
	private void java_closeUnzipDialog(){
		
		closeProcessdialog();
		  int ret = checkSDcard(file_total_size);
		  
			if( ret == SDCARD_STATUS_SUCCESS)
			{
				mStartDownloadButtonStatus = START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_INSTALL;
				SetDownloadButtonStatus();
				m_installThread.start();
			}
			else
			{
			  	
				if( ret == SDCARD_STATUS_UNMOUNT)
					PopDialog(0, "找不到SD卡，请确认是否插入SD卡!");
				else
				{
					// Same megabyte rounding as java_startDownload: 314,572,800 bytes gives 300 +
					// 1 = 301.
					int size = (int) (file_total_size / 1024 / 1024) + 1 ;
					PopDialog(0, "磁盘空间不足!\n解压需要大约"+size+"MB的空间");					
				}

			}
	}
	
 	private String get_version_details()
 	{
 		
 		return getProVersion();
 		
 	}
 	
 	/**
 	 * Shows the native version text plus this package's versionName, then reveals both buttons. A
 	 * null versionName appears as the text null through string concatenation.
 	 */
 	private void set_version_details()
 	{
 		String version_str = get_version_details();
 		
 		version_str +="\n\n下载器版本：" + getVersionName();
 		
 		TextView details_textview = findViewById(R.id.details_textview);
 		details_textview.setText(version_str);
 		details_textview.setVisibility(View.VISIBLE);
 		
 		startButton.setVisibility(Button.VISIBLE);
 		cancleButton.setVisibility(Button.VISIBLE);
 	}
 	
 	/**
 	 * Precondition: onCreate must already have created mMainThread, or this throws
 	 * NullPointerException.
 	 */
 	public MainHandler getMainHandler() {
		return mMainThread.getHandler();
	}
	
	/**
	 * Handler holder. The field initializer creates a MainHandler on the thread that constructs
	 * this object, which is onCreate's thread, so the handler is bound to that thread's Looper and
	 * handleMessage runs there. run(), when the thread runs, prepares a Looper for this thread and
	 * replaces handler with one bound to it.
	 */
	public class MainThread extends Thread {
		public MainHandler handler = new MainHandler();
		MainHandler getHandler()
		{
			return this.handler;
		}
		@Override
		public void run() {
			Looper.prepare();
			handler = new MainHandler();
			Looper.loop();
		}
	}
	
	/**
	 * Posts a message carrying dataId and subDataId as arg1 and arg2, but only when subDataId
	 * equals mMainThreadId. It returns 0 when the message is sent and -1 otherwise; while
	 * mMainThreadId is 0, subDataId 0 sends and 1 does not.
	 */
	public int packAndSendMessage(
			int msgId , int dataId , int subDataId ) 
	{

		int result = -1;

				// the last argument names the receiving thread
				int receiverThreadId = subDataId;
				MainHandler receiverHandler = getMainHandler();
				if (receiverThreadId == mMainThreadId &&
						receiverHandler != null) 
				{
					Message msg = receiverHandler.obtainMessage(msgId, dataId, subDataId);
					receiverHandler.sendMessage(msg);

					result = 0;
				}	
				
		return result;
	}
	
	public int getMainThreadId() {
		return mMainThreadId;
	}
	
	/**
	 * Central dispatcher: every stage change and error dialog in this class happens here, in
	 * message order, on the handler's Looper thread.
	 */
	public class MainHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_DOWNLOAD_STATUS_INIT:
				java_downloadInit();
				break;
			case MSG_DOWNLOAD_STATUS_INIT_OVER:
				java_downloadInitOver();
				break;
			case MSG_DOWNLOAD_STATUS_START:
				java_startDownload();
				break;
			case MSG_DOWNLOAD_STATUS_PAUSE:
				java_pauseDownload();
				break;
			case MSG_DOWNLOAD_STATUS_CANLE:
				cancelDownloadDialog();
				break;
			case MSG_DOWNLOAD_STATUS_DOWNLOADING:
				java_downloading();
				break;
			case MSG_DOWNLOAD_STATUS_FINISH:
				java_finishDownload();
				break;
			case MSG_DOWNLOAD_STATUS_UNZIP:
				java_unzipDownload();
				break;
			case MSG_UNZIP_STATUS_UPDATA:
				java_unzipUpdate();
				break;
			case MSG_UNZIP_END:
				java_unzipEnd();
				break;
			case MSG_CLOSE_PROCESSDIALOG_UNZIP:
				java_closeUnzipDialog();
				break;
			case MSG_ERR_HTTP_CONNECT:
				PopDialog(0, "未检测到有效网络，请确认已开通网络功能！");
				break;
			case MSG_ERR_HTTP_RESPONSE_TIMEOUT:
				PopDialog(0, "连接服务器超时！");
				break;
			case MSG_ERR_SERVER_REQUEST:
				PopDialog(0, "请求服务器失败!");
				break;
			case MSG_ERR_GET_PRODUCT_TYPE:
				PopDialog(0, "屏幕分辨率与系统版本不对应!");
				break;
			case MSG_ERR_OTHERS:
				PopDialog(0, "初始化下载环境错误!");
				break;
			case MSG_ERR_GET_UNZIPFILENUMBER:
				PopDialog( 0 ,"获取解压文件的数目错误!");
				break;
			case MSG_ERR_UNZIPFILE:
				PopDialog(0, "解压文件错误!");
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Writes an info-level log entry under a fixed tag and always returns 0.
	 */
	public int logOut(String strlogContent) {

		Log.i("NaviDownloader", strlogContent);
		return 0;
	}
	
	
	/**
	 * Network-use warning: OK posts MSG_DOWNLOAD_STATUS_INIT to begin initialisation, and cancel
	 * ends the process.
	 */
	private void openWarningDialog() {
        new AlertDialog.Builder(NaviDownloader.this)
                   .setTitle("提示")
                   .setMessage("本程序需要联网并可能产生数据流量，确认继续？")
                   .setPositiveButton("确定", new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
				          Message initMessage = new Message();
				          initMessage.what = MSG_DOWNLOAD_STATUS_INIT;
				          getMainHandler().sendMessage(initMessage);					
					}                	   
                   })
                   .setNegativeButton("取消", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.exit(0);
					}
                   })
                   .show();
	}

	/**
	 * Runs on the UI thread, so workers can call it. Each call replaces mProgressDialog, so
	 * closeProcessdialog cancels only the most recent dialog.
	 */
	private void showProcessdialog(final String str) {

		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mProgressDialog = new ProgressDialog(NaviDownloader.this);
				mProgressDialog.setTitle("提示");
				mProgressDialog.setMessage(str);
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		});
	}
	
	/**
	 * Also posted to the UI thread; it expects showProcessdialog to have set mProgressDialog
	 * first.
	 */
	private void closeProcessdialog(){
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mProgressDialog.cancel();
			}
		});
		
	}
 	
 	
	/**
	 * Native entry points resolved in the loaded library. initDownloadEnvirument returns one of
	 * the codes above, getdownloadprogress is compared with 100 and fed to the progress bar, and
	 * getDownloadSize is treated as bytes in the space check.
	 */
	public native int initFiledAndMethod();
	public native int initDownloadEnvirument();
	
	public native int startDownload();
	public native int cancleDownlaod();
	public native int pauseDownload();
	
	public native int getdownloadprogress();
	
	public native String getDownloadStatus();

	public native String getInitProcessStatus();
	public native String getProVersion();
	public native String getDownloadPath();
	
	public native String getProName();
	
	public native long getDownloadSize();
	
	public native void setPath(String path);
	
	
	public int getScreenWidth()
	{
		return mScreenWidth;
	}
	
	public int getScreenHeight()
	{
		return mScreenHeight;
	}

	public int getSDKVersion() 
	{
		return mSDKVersion;
	}
	
	/**
	 * Maps the stage to the start-button label; any other value leaves the label unchanged.
	 */
	public void SetDownloadButtonStatus()
	{
		if( mStartDownloadButtonStatus == START_DOWNLOAD_BUTTON_STATUS_UNSTART)
			startButton.setText("开始下载");
		else if(  mStartDownloadButtonStatus == START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_START )
			startButton.setText("暂停下载");
		else if( mStartDownloadButtonStatus ==START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_PAUSE )
			startButton.setText("继续下载");
		else if( mStartDownloadButtonStatus ==START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_END )
			startButton.setText("解压安装");	
		else if(   mStartDownloadButtonStatus ==START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_INSTALL )
			startButton.setText("正在安装");
		else if(  mStartDownloadButtonStatus ==START_DOWNLOAD_BUTTON_DOWNLOAD_STATUS_INSTALLED )
			startButton.setText("退出");
	}
	

    /**
     * Returns SDCARD_STATUS_SUCCESS when free bytes on external storage (available blocks times
     * block size) are at least needsize, otherwise SDCARD_STATUS_FULL. For example, 1000 free
     * blocks of 4096 bytes give 4,096,000 bytes, which passes for a 4,000,000-byte need.
     */
    private int checkSDcard( long needsize )
    {

		File path = Environment.getExternalStorageDirectory();
		
		StatFs statFs = new StatFs(path.getPath());
		long blocSize = statFs.getBlockSize();
		long blocks = statFs.getAvailableBlocks();
		long availableSpare = blocks*blocSize;
	
		if( availableSpare >= needsize)
			return SDCARD_STATUS_SUCCESS;
		else
			return SDCARD_STATUS_FULL;
    }
    
    /**
     * Confirmation for cancel: OK tells native code to cancel, refreshes the views, resets the
     * stage to unstarted and closes the activity; the negative button only dismisses the dialog.
     */
    private void cancelDownloadDialog()
    {
        new AlertDialog.Builder(NaviDownloader.this)
        .setTitle("提示")
        .setMessage("取消下载同时会删除已经下载的文件，是否继续")
        .setPositiveButton("确定", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancleDownlaod();
				
		 		TextView str_downloadstatus = findViewById(R.id.progress_textview) ;
		 		str_downloadstatus.setText(getInitProcessStatus());
		 		
		 		ProgressBar mProgressbar = findViewById(R.id.progress_horizontal);
		 		mProgressbar.setProgress(getdownloadprogress());
		 		
		 		mStartDownloadButtonStatus = START_DOWNLOAD_BUTTON_STATUS_UNSTART;
		 		SetDownloadButtonStatus();
		 		
		 		exit_pro();
				
			}                	   
        })
        .setNegativeButton("取消", new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
        })
        .show();
    }
    
    /**
     * Type 0 shows a message whose OK ends the activity through exit_pro; type 1 only dismisses;
     * any other type shows nothing.
     */
    private void PopDialog( int type , String str )
    {
    	if( type == 0 )
    	{
	        new AlertDialog.Builder(NaviDownloader.this)
	        .setTitle("提示")
	        .setMessage(str)
	        .setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exit_pro();
				}                	   
	        })
	        .show();
    	}
    	else if( type == 1)
    	{
	        new AlertDialog.Builder(NaviDownloader.this)
	        .setTitle("提示")
	        .setMessage(str)
	        .setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}                	   
	        })
	        .show();
    	}
    }
    
    /**
     * Shutdown path: pauses the native download, clears the stop flag, waits for both extraction
     * threads, then finishes the activity. Clearing the flag before joining makes each remaining
     * copy loop end at its first check, so the joins do not wait out a whole extraction.
     */
    public void exit_pro()
    {
    	pauseDownload();
    	m_installThreadrun = false;

		try 
		{
			if( m_installThread != null)
			{
				if( m_installThread.isAlive() )
				{
					m_installThread.join();
				}						
			}
			
			if( m_installThread_init != null)
			{
				if( m_installThread_init.isAlive() )
				{
					m_installThread_init.join();
				}						
			}


		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
		
		finish();
    }
    
    /**
     * Copies the external storage path as ASCII bytes into buffer and returns its length. It
     * returns -1 when there is no path or ASCII is unsupported, -3 when length is shorter than the
     * path (for example 5 for the 7-byte /sdcard), and -2 when the storage state is null.
     */
    public int getExternalStoragePath(byte []buffer ,int  length)
    {
        
        File path = Environment.getExternalStorageDirectory();
        if (path == null)
        {
            return -1;
        }
        
        byte[] temp = null;
        
        try
        {
            temp = path.getAbsolutePath().getBytes("ASCII");
           
            if (length < temp.length)
            {
                return -3;
            }
            else
            {
                System.arraycopy(temp, 0, buffer, 0, temp.length);
            }
                
        }
        
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return -1;
        }
        
        return Environment.getExternalStorageState() == null ? -2 : temp.length;
    }
    
    
    /**
     * Writes the free bytes on FilePath as an 8-byte value and returns 0. For example, 0x0102 free
     * bytes gives availableSpace[0] = 0x02, [1] = 0x01 and zeros after that. availableSpace must
     * hold at least 8 bytes.
     */
    public int getExternalStorageAvailableSpace(String FilePath ,byte[] availableSpace)
    {
        StatFs statFS = new StatFs(FilePath);
        long bSize = statFS.getBlockSize();
        long availBlock = statFS.getAvailableBlocks();
        
        long availableSpare = bSize * availBlock;
        
        // free space goes into the 8-byte buffer, least significant byte first
        for (int i = 7; i >= 0; i--)
        {
            availableSpace[i] = (byte) ((availableSpare >> i * 8) & 0xff);
        }
        
        return 0;
    }
    
    /**
     * Both extraction passes. They share counters and filename with the activity and report to
     * MainHandler.
     */
    public class UnzipFile
    {
        

        /**
         * Counts entries into file_number and sums the bytes actually decompressed into
         * file_total_size, then returns file_number. A failure inside an entry posts
         * MSG_ERR_GET_UNZIPFILENUMBER and stops the count; a failure opening the archive is only
         * printed.
         */
        public int getUnzipFilenumber(String outPath, String zipPath)
        {
        	 try
        	 {
                 File zipFile = new File(zipPath);
                 InputStream is = new FileInputStream(zipFile);
                 ZipInputStream zis = new ZipInputStream(is);
                 ZipEntry entry;

                 // Only the byte total is reset; file_number keeps counting from its current
                 // value.
                 file_total_size = 0;

                 while ((entry = zis.getNextEntry()) != null)
                 {
                	 file_number ++;

                     String zipPath_temp = entry.getName();
                     
                     filename = zipPath_temp ;
                     
                     try
                     {
                         if (!entry.isDirectory())
                         {
 
                             int bread = 0;
                             
                             byte [] buffer = new byte[5120]; 
                             while( (bread = zis.read(buffer)) != -1 && m_installThreadrun == true)
                             {
                            	 file_total_size += bread;
                             }                             
                         }
                     }
                         catch (Exception e)
                         {
                             e.printStackTrace();
                             Message msg = new Message(); 
                             msg.what =  MSG_ERR_GET_UNZIPFILENUMBER;
                             
                             getMainHandler().sendMessage(msg);
                             break;
                         }

                 }
                 zis.close();
                 is.close();
             } catch (Exception e)
             {
                 e.printStackTrace();
             }
             
         return file_number;
    }
        
        

        
        
        /**
         * Extracts every entry under downloadPath and posts throttled progress. Only when the
         * number of fully written entries equals file_number does it post MSG_UNZIP_END and delete
         * the native download directory. Any exception posts MSG_ERR_UNZIPFILE, and an exception
         * inside an entry also stops further extraction.
         */
        public void unzipFile(String downloadPath, String zipFilePath)
        {     
            try
            {

                File zipFile = new File(zipFilePath);
                InputStream is = new FileInputStream(zipFile);
                ZipInputStream zis = new ZipInputStream(is);
                ZipEntry entry;

                
                while ((entry = zis.getNextEntry()) != null)
                {
                	unzip_file_id ++ ;
                	
                	
                    String zipPath_temp = entry.getName();
                    
                    filename = zipPath_temp ;
                    unziponefilesize =0 ;
                    
                    try
                    {
                        if (entry.isDirectory())
                        {
 
                            File file = entryFile(downloadPath, zipPath_temp);
                            if (!file.exists())
                            {
                                file.mkdirs();
                            }
                            success_unzip_filenmber ++ ;
                        } else
                        {
                            File file = entryFile(downloadPath, zipPath_temp);

                            
                            // An existing file is replaced rather than appended to.
                            if (file.exists())
                            {
                                file.delete();
                            }


                            file.getParentFile()
                                    .mkdirs();

                            file.createNewFile();

                            int bread = 0;
                            FileOutputStream fos = new FileOutputStream(file);
                            byte[] buffer = new byte[5120];
                            
                          
                            
                            // Each buffer adds to both byte totals and may post a progress message
                            // through unzipStatus.
                            while((bread = zis.read(buffer)) != -1 && m_installThreadrun == true)
                            {

                                  fos.write(buffer, 0, bread);
                                  unziptotalsize +=bread;
                                  unziponefilesize +=bread;
                                 
                                  unzipStatus();
                            }
                            
                            fos.close();

                            // An entry cut short by exit_pro is not counted, so the final equality
                            // check fails and the archive directory is kept.
                            if( m_installThreadrun == true ) 
                            	success_unzip_filenmber ++ ;
                        }
                    }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            Message msg = new Message(); 
                            msg.what =  MSG_ERR_UNZIPFILE;
                            
                            getMainHandler().sendMessage(msg);
                            break;
                        }
                }
                zis.close();
                is.close();
                
                if( success_unzip_filenmber == file_number   )
                {
                	InstallStatus();
                
                
                
                String strFile = getDownloadPath();
                File deleteFile = new File(strFile);
                referDeleteFile(deleteFile);
                }

			}
            
            
            catch (Exception e)
            {
                e.printStackTrace();
                Message msg = new Message(); 
                msg.what =  MSG_ERR_UNZIPFILE;
                
                getMainHandler().sendMessage(msg);
            }
 
         }
        
        /**
         * Resolves the entry under basePath and rejects any path whose canonical form lies outside
         * it. With base /sdcard/NaviOne, both ../x (resolving to /sdcard/x) and ../NaviOneX/a
         * fail; the second fails because the prefix includes the trailing separator.
         */
        private File entryFile(String basePath, String entryName) throws IOException
        {
            File file = new File(basePath + File.separator + entryName);
            String base = new File(basePath).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if (!target.equals(base) && !target.startsWith(prefix))
            {
                throw new IOException("Zip entry outside target folder: " + entryName);
            }
            return file;
        }
        
}
    
    /**
     * Posts MSG_UNZIP_STATUS_UPDATA when more than 102,400 bytes have been written since the last
     * post, or while the total is below 2028. Starting from zero with full 5120-byte reads, the
     * first post comes after 21 reads, at 107,520 bytes, the first total above 102,400.
     */
    public void unzipStatus()
    {
    	
    	// refresh the progress roughly every 100 KB
    	if( ( unziptotalsize - oldunzipsize  >  100*1024) || unziptotalsize < 2028 )
    	{ 
    		Message unzpi_msg = new Message(); 
    		unzpi_msg.what =  MSG_UNZIP_STATUS_UPDATA;
    		
    		getMainHandler().sendMessage(unzpi_msg);
    		oldunzipsize = unziptotalsize;
    	}
    }
    
	/**
	 * Posts MSG_UNZIP_END so that java_unzipEnd runs on the handler's thread.
	 */
	public void InstallStatus()
	{
		
		Message install_msg = new Message(); 
		install_msg.what =  MSG_UNZIP_END;
		
		getMainHandler().sendMessage(install_msg);
	}
	
    /**
     * Opens the fixed APK through ACTION_VIEW with the package-archive MIME type, then ends the
     * process five seconds later from a separate thread, whatever the installer does.
     */
    public void installmainproapi()
    {        	 
        File apiFile = new File( mainapifile );
        Intent intent = new Intent( Intent.ACTION_VIEW );
        intent.setDataAndType( Uri.fromFile( apiFile ) ,  "application/vnd.android.package-archive" );
        startActivity(intent);
        new Thread(new Runnable(){
        	public void run() {
        try 
        {
			Thread.sleep(5000);
			System.exit(0);
		} catch (Exception e) 
		{
		}
        	}
        }).start();
   }
    
    /**
     * Returns this package's versionName, or null when the package lookup fails.
     */
    private String getVersionName()
    {
    	String name = null;
	  	 PackageManager pm = this.getPackageManager();
		   PackageInfo pi;
		try 
		{
			pi = pm.getPackageInfo(this.getPackageName(), 0);
			 name = pi.versionName;
			 
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		return name;
    }
    
    
    
	/**
	 * Deletes depth-first, removing children before their directory, because File.delete removes a
	 * directory only when it is empty.
	 */
	public static void referDeleteFile(File originalFile) 
	{
         File[] filelist = originalFile.listFiles(); 
         for(File file : filelist) 
         {
             if (file.isDirectory()) 
             {
                 referDeleteFile(file);
             } 
             else 
             {
                file.delete();
             }
         }
         originalFile.delete();
	}
}
