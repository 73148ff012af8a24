/*
 * Shows one image or PDF full screen and lets the user mark it up with pencil, highlighter and
 * eraser, rotate it and crop it, then save, open, share, email, copy or delete it. Touch listeners
 * and dialog rows mostly record a choice and post a message code to the handler, which does the
 * work on the main thread in arrival order and closes the loading dialog after each code. Image
 * edits stay in MyImageViewFrameLayout until a save, open or share flattens them, together with
 * the crops queued in chopList, into a temp copy at temp_path; PDFs are passed on as their own
 * file. Box sharing chains three steps through onActivityResult: OAuth, a folder picker, then a
 * background upload of a timestamped copy. The caller learns the outcome through setResult extras
 * such as isDeleting, position and image_path.
 */
package com.velbetor.InstantResult2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.activities.FolderPickerActivity;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.requests.requestobjects.BoxFileUploadRequestObject;
import com.velbetor.InstantResult2.MyImageViewFrameLayout.ACTION;
import com.velbetor.InstantResult2.MyImageViewFrameLayout.ChangePage;
import com.velbetor.InstantResult2.MyImageViewFrameLayout.TouchEvent;
import com.velbetor.InstantResult2.tools.ColorBall;
import com.velbetor.InstantResult2.tools.MyChopInfo;
import com.velbetor.InstantResult2.tools.MyDrawView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import velbetor.lib.MyBaseAdapter;
import velbetor.lib.MyBaseAdapter.ViewHolder;
import velbetor.lib.Velbetor_UI;
import velbetor.lib.Velbetor_UI.CustomListView;
import velbetor.lib.Velbetor_UI.defaultWH;
import velbetor.lib.Unity;
import velbetor.lib.Unity.fileType;

import org.apache.commons.lang.ObjectUtils;

/**
 * Fills the my* lifecycle hooks of KeyEventActivity. myCreateView calls init before building any
 * view, so every field read from the launching intent is set before the listeners and dialogs that
 * depend on it are created.
 */
public class B1_Edit_Image_Activity extends KeyEventActivity {
	
	private static final String TAG = "B1aaa";
	private static final int BUTTON_WIDTH = 125;
	private static final String BOX_CLIENT_ID = "YOUR_BOX_CLIENT_ID";
	private static final String BOX_CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
	private static final String BOX_REDIRECT_URL = "";
	
	//Drawing Options
	private static final int SAVE_DRAWING = 0;
	/**
	 * These two values double as row positions in the drawing options list; its onItemClick
	 * switches on the tapped position against them, so the order of R.array.drawing_options must
	 * match.
	 */
	private static final int CLEAR_DRAWING = 1;
	//File Operations
	private static final int OPEN_IN = 0;
	/**
	 * OPEN_IN to CAMERA_ROLL are row positions in the file actions list. The tapped position is
	 * stored in open_type and read later by the OPEN_FILE case of the handler.
	 */
	private static final int SHARE = 1;
	private static final int EMAIL = 2;
	private static final int CAMERA_ROLL = 3;
	/**
	 * From here to LOADING_IMAGE the values are handler message codes (msg.what). SAVE_TEMP_IMAGE
	 * is also a request code, so it must stay apart from the share codes 0 to 5.
	 */
	private static final int GO_TO_BACK = 0;
	private static final int SAVE_TEMP_IMAGE = 8;	// also the save's request code, apart from the share codes 0..5
	private static final int SHARE_IMAGE = 3;
	private static final int SAVE_FILE = 4;
	private static final int OPEN_FILE = 5;
	private static final int DELETE_FILE = 6;
	private static final int DELETE_TEMP_FILE = 9;
	private static final int LOADING_IMAGE = 7;
	
	//Share
	private static final int FACEBOOK = 0;
	/**
	 * The share codes serve three roles: positions in the share grid (shifted by one in PDF mode),
	 * request codes for the share activities, and indices into MyGridAdapter.draw_icons.
	 */
	private static final int BOX = 1;
	private static final int EVERNOTE = 2;
	private static final int DROPBOX = 3;
	private static final int SKYDRIVE = 4;
	private static final int GOOGLEDRIVE = 5;
	//pdf
	private static final int ADD_PDF = FACEBOOK + 10;
	/**
	 * ADD_PDF (10) is a request code and CLEAR_DRAW (11) a handler code; both sit above the ranges
	 * already taken in their own dispatch switch, so neither collides.
	 */
	private static final int CLEAR_DRAW = ADD_PDF + 1;
	//end pdf
	
	private static final int BOX_AUTH_REQUEST = 12;
	/**
	 * The two Box codes are routed in onActivityResult before its RESULT_OK check, so their
	 * handlers see every result code.
	 */
	private static final int BOX_UPLOAD_REQUEST = 13;
	
	/**
	 * Marks that no tool tab is active; closeAllPenType stores it into now_pen_type.
	 */
	private static final int NONE = -1;	
	//Left-Top Tools
	private static final int ERASER = 1;	
	//Right-Top Tools
	private static final int LEFT_ROTATION = 1;
	private static final int RIGHT_ROTATION = 2;
	//Bottom Tools
	private static final int CHOP = 3;
	private static final int DELETE = 4;
	//Erase
	private static final int BIG_ERASER = 3;
	private static final int SMALL_ERASER = 4;
	//Left-Top Pen Select
	private static final int PENCIL = 0;
	/**
	 * PENCIL, ERASER and LIGHTER (0, 1, 2) index fl_pen_type, ll_pen_layout and both draw_type
	 * arrays, so they must stay inside 0 to 2.
	 */
	private static final int LIGHTER = 2;
	//Pencil Color
	private static final int RED_PENCIL = 0;
	private static final int BLUE_PENCIL = 1;
	private static final int BLACK_PENCIL = 2;
	//Lighter Color
	private static final int YELLOW_HIGHLIGHTER = 5;
	private static final int GREEN_HIGHLIGHTER = 6;
	private static final int BLUE_HIGHLIGHTER = 7;
	
	/**
	 * Filled with whole seconds since the epoch and the source file's extension, e.g. 12345678 ms
	 * gives InstantResultWifi2_12345.jpg for a jpg source.
	 */
	private final static String TEMP_NAME_FORMAT = "InstantResultWifi2_%d.%s";
	/**
	 * Indexed by pen code: 0 to 2 are solid pencil colours, 3 and 4 are erasers whose transparent
	 * entry setPenCommand never applies, and 5 to 7 are highlighters with alpha 26 of 255, about
	 * 10 percent opacity. Example: selectEditTool(LIGHTER, GREEN_HIGHLIGHTER) passes
	 * TOOLS_COLOR[6].
	 */
	private static final int[] TOOLS_COLOR = {Color.RED,Color.BLUE,Color.BLACK,
			Color.TRANSPARENT,Color.TRANSPARENT,Color.argb(26, 255, 255, 0),
			Color.argb(26, 0, 255, 0),Color.argb(26, 0, 255, 255)};
	
	/**
	 * Resolves the package through PackageManager; NameNotFoundException is the signal that it is
	 * absent, so the result is true only when getPackageInfo returns.
	 */
	public static boolean isPackageExisted(Context c, String targetPackage){
		PackageManager pm = c.getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
			installed = true;
		} catch (NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	private boolean isDebug = false;	
	private int now_pen_type = NONE;	
	/**
	 * Static, so the value is shared by every instance of this activity; init overwrites it from
	 * the intent's "path" extra each time the screen is built.
	 */
	private static String image_path;	
	//choped original temp image when first writing.	
	private static String temp_path;	
	/**
	 * Read from the intent. When true, a save copies the flattened temp image back over image_path
	 * in place; when false it sends the temp copy to the folder picker.
	 */
	private boolean isOverwriting;
	private boolean isCoping;
	private boolean isChopMode;
	/**
	 * Set true when Save is chosen, cleared by Clear or by a cancelled folder picker; when it is
	 * false and the screen came from SCAN, GO_TO_BACK restores the untouched scan image.
	 */
	private boolean isSaved;
	/**
	 * Filled from the folder picker's result; GO_TO_BACK passes it on to the caller only when the
	 * screen came from DOWNLOAD.
	 */
	private boolean isDeleting;
	/**
	 * True until the first flatten, which must read image_path because temp_path does not yet hold
	 * an edited copy; later flattens read and rewrite temp_path itself.
	 */
	private boolean isFirstWriting;
	private boolean isPdfMode;
	/**
	 * Bounds of the crop frame when crop mode started; getScaledRect measures selection offsets
	 * from its top-left corner.
	 */
	private Rect orige_rect;
	private Rect chop_rect;
	/**
	 * Size of a ColorBall crop handle, measured once on the first crop; 0 means not yet measured.
	 */
	private int ball_width;
	private int ball_height;
	/**
	 * List index handed in by the caller, -1 when absent, and handed back on delete so the caller
	 * knows which entry to drop.
	 */
	private int position=-1;
	private String pdfImagePath;
	/**
	 * Crops made since the last flatten, each with the rotation angle at the time and the
	 * rectangle in full-resolution pixels; cacheImage applies them and then empties the list.
	 */
	private List<MyChopInfo> chopList;	
	private ProgressDialog loadingDialog;
	private ProgressDialog popupDialog;
	private Dialog drawingOptionsDialog;
	private Dialog fileManageDialog;
	private Dialog fileShareDialog;
	private CustomListView list;
	private GridView share_list;
	private AlertDialog pdfPasswordDialog;
	private MyListAdapter adapter;
	private MyGridAdapter share_adapter;
	private FrameLayout fl_top_bar,fl_back,fl_ok,fl_add_pdf,fl_cancel;
	private FrameLayout[] fl_pen_type, fl_btn,fl_pen;
	private LinearLayout edit_layout;
	private LinearLayout bottom_layout;
	private LinearLayout[] ll_pen_layout;	
	private TextView tv_back,tv_eraser,tv_pencil,tv_lighter;
	private ImageView iv_save;
	
	/**
	 * Passed to rotateImage and setChangePage; this class never changes it, so the frame layout
	 * always works on page 0.
	 */
	private int current_page  = 0;
	/**
	 * Set by the file actions list and the share grid right before they post OPEN_FILE or
	 * SHARE_IMAGE.
	 */
	private int open_type,share_type;
	/**
	 * Filled once, in the first onGlobalLayout of fl_image, and passed to setChangePage as the
	 * view size.
	 */
	private int fl_image_width;
	private int fl_image_height;
	/**
	 * Pixel size of the file on disk, while mBitmap is a subsampled copy; swapped on each rotation
	 * and shrunk on each crop so queued crops map to real pixels.
	 */
	private int realImageWidth;
	private int realImageHeight;
	private static final int FILE_OPERATIONS = 0;
	private Drawable[] draw_type_clicked, draw_type_unclicked;
	private FrameLayout fl_image;
	private MyImageViewFrameLayout myImageViewFrameLayout;
	private MyDrawView myDrawView;
	private Bitmap mBitmap;
	/**
	 * Full width divided by decoded width; e.g. a 3264 px wide file decoded at 816 px gives 4.0.
	 */
	private float realImageScale;
	private Drawable draw_top_btn1;
	private Drawable draw_top_btn2;
	private Drawable draw_option_btn1;
	private Drawable draw_option_btn2;
	private Drawable draw_cancel1;
	private Drawable draw_cancel2;
	private fileType imageType;
	private ProgressDialog progressDialog;
	/**
	 * Path of the timestamped copy made for a Box upload; the upload task reads it and deletes the
	 * file when done.
	 */
	private String mBoxPath;
	
	/**
	 * Created without a Looper argument, so it is bound to the thread that builds the activity,
	 * the main thread; every case below therefore runs on that thread, one message at a time, and
	 * may touch views directly.
	 */
	private Handler handler = new Handler(){

		// Copies scanOriginImage.jpg over scanTempImage.jpg inside my.TEMP_PATH, undoing edits to
		// the scan image; a failed copy is only printed.
		private void resetImage(){
			File scanTempImage = new File(my.TEMP_PATH,"scanTempImage.jpg");
			File originTempImage = new File(my.TEMP_PATH,"scanOriginImage.jpg");
			try {
				Unity.copyFile(originTempImage, scanTempImage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Flattens the drawing layer and queued crops into temp_path. The first call reads
		// image_path because no temp copy exists yet; later calls read and rewrite temp_path, so
		// edits accumulate across saves.
		private void cacheImage(){
			if(isFirstWriting){
				myImageViewFrameLayout.getDrawingCacheBitmap(image_path, temp_path, chopList);
				isFirstWriting = false;
			}
			else
				myImageViewFrameLayout.getDrawingCacheBitmap(temp_path, temp_path, chopList);

			// Emptied after each flatten so crops already baked into the temp image are not
			// applied a second time.
			if(chopList!=null) chopList.clear();
		}

		// Copies the working file, temp_path for images or image_path for PDFs, into destPath
		// under the same file name, then registers the copy with the system media store. The
		// isDeleting parameter hides the field of the same name inside this method.
		private void writeFile(String destPath,boolean isDeleting){
			// Images are edited through a temp copy, so that copy is the one to export; PDFs are
			// never flattened and are exported as they are.
			File tempFile = new File(imageType==fileType.IMG?temp_path:image_path);
			if(isDebug) Log.e(TAG,"temp: "+tempFile.getAbsolutePath());
			String fileName = tempFile.getName();
			
			FileInputStream fis = null;
			FileOutputStream fos = null;
			File destFile = new File(destPath,fileName);

			try {
				fis = new FileInputStream(tempFile);
				fos = new FileOutputStream(destFile);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			// Copies in 10 KB chunks until read returns -1, so files of any size stream without
			// loading fully.
			byte[] buffer = new byte [1024 * 10];
			if(tempFile != null && fis != null && fos != null){
				//copy
				try {
					int len = 0;
					while((len=fis.read(buffer)) != -1){
						fos.write(buffer, 0, len);
					}
					fis.close();
					fos.flush();
					fos.close();
					//delete temp file
					if(isDeleting && imageType==fileType.IMG)
						if(tempFile.isFile() && tempFile.canWrite()) {
							//create thumbnail
							Unity.createThumbnail(tempFile.getAbsolutePath(), destPath, ".icon_", MyData.THUMBNAIL_SIZE);
							// Runs after createThumbnail has read the temp file, so the thumbnail
							// is written into destPath before its source disappears; it runs only
							// when the file is a writable regular file.
							tempFile.delete();
						}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Closes what stayed open when the other stream failed to open or the copy threw.
			try {
				if(fis != null) fis.close();
				if(fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// MediaStore.Images.Media.insertImage adds the copied file to the system image store
			// under its own name as title and description; a FileNotFoundException is only
			// printed.
			try {
				MediaStore.Images.Media.insertImage(B1_Edit_Image_Activity.this.getContentResolver(), destFile.getAbsolutePath(), 
						destFile.getName(), destFile.getName());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}

		// One Intent is reused by several cases, either as the result returned to the caller or as
		// the launch intent for another screen. After any case, the loading dialog shown by the
		// trigger is dismissed.
		@Override
		public void handleMessage(Message msg) {
			Intent intent = new Intent();
			switch(msg.what){
			// Returns to the caller. From DOWNLOAD with a pending delete it passes isDeleting and
			// position; from SCAN it passes image_path and first restores the scan image unless
			// the user saved.
			case GO_TO_BACK:
				if(isDeleting && my.now_act==MyData.DOWNLOAD){
					intent.putExtra("isDeleting", isDeleting);
					intent.putExtra("position", position);
				}
				if(my.now_act==MyData.SCAN){
					if(!isSaved)
						resetImage();
					intent.putExtra("image_path", image_path);
				}
				// Result is set before finish so the caller receives it; the slide animation is
				// applied after finish.
				setResult(RESULT_OK, intent);
				finish();
				activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
				break;
			// In image mode the edits are flattened first. With isOverwriting the temp copy
			// replaces the original and the screen reloads it; otherwise the folder picker
			// receives the temp copy (or the PDF itself) and its reply comes back as
			// SAVE_TEMP_IMAGE in onActivityResult.
			case SAVE_TEMP_IMAGE:
				if(!isPdfMode){
					if(isOverwriting){//直接覆蓋原圖
						cacheImage();
						try {
							Unity.copyFile(new File(temp_path), new File(image_path));
						} catch (Exception e) {
							e.printStackTrace();
						}
						//更新縮圖
						Unity.createThumbnail(image_path, Unity.getFilePath(image_path),".icon_", MyData.THUMBNAIL_SIZE);
						// Reloads the saved file and re-registers the page callback so the view
						// shows the flattened result, whose drawing layer is now part of the
						// pixels.
						mBitmap = getBitmapFromFile(image_path);
						setMyImageFrmae_ChangePage();
					}
					else{
						cacheImage();
					}		
				}				

				if(!isOverwriting){
					if(isDebug) Log.e(TAG,"not overwriteing");
					intent = new Intent(B1_Edit_Image_Activity.this, B2_Select_Folder_Activity.class);
					intent.putExtra("paths", new String [] {isPdfMode? image_path:temp_path} );
					intent.putExtra("changeName", true);
					intent.putExtra("isCoping",isCoping);
					// Tells the folder picker to remove thumbnails unless the screen came from
					// DOWNLOAD.
					intent.putExtra("isThumbDeleting", my.now_act!=MyData.DOWNLOAD );
					startActivityForResult(intent,SAVE_TEMP_IMAGE);
					activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
				}
				break;
			// Copies the working file next to the original and, for images, writes a thumbnail and
			// removes the temp copy.
			case SAVE_FILE:
				writeFile(Unity.getFilePath(image_path), true);
				break;
			// Flattens first so whatever leaves the app includes the current drawing and crops,
			// then acts on the row chosen in the file actions list.
			case OPEN_FILE:
				if(!isPdfMode){
					cacheImage();
				}
				Uri imageUri = Uri.fromFile(new File(imageType==fileType.IMG?temp_path:image_path));
				if(isDebug) Log.e(TAG,"uri: "+imageUri);
				switch(open_type){
				case OPEN_IN://"Open in"
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					// The chooser is filtered by the MIME type of the working file, PDF or any
					// image.
					shareIntent.setType(isPdfMode ? "application/pdf" : "image/*");
					shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
					startActivity(Intent.createChooser(shareIntent, getString(R.string.OPEN_IN)));
					break;
				case SHARE:
					//show share grid view
					fileShareDialog.show();
					break;
				case EMAIL:
					// Subject is the app name, body is empty and the working file is attached.
					sendMail(getString(R.string.APP_NAME), "", imageType==fileType.IMG?temp_path:image_path);
					break;
				case CAMERA_ROLL:
					// Passing false keeps the temp copy and skips the thumbnail, since editing may
					// continue after the copy.
					writeFile(my.CAMERA_ROLL_PATH,false);
					String CAMERA_ROLL_NAME = getString(R.string.CAMERA_ROLL);
					// Tells the user the image was saved under the camera roll label; the OK
					// button only dismisses.
					Unity.createAlertDialog(context,getString(R.string.SAVE_COMPLETE),getString(R.string.IMAGE_IS_SAVED_UNDER)+" \"" +
							CAMERA_ROLL_NAME+"\"",getString(R.string.OK), "","", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}, null, null);
					break;
				}
				break;
			// Flattens image edits, then hands the working file to the share target chosen in the
			// grid. Every target except Box receives it as the image_path extra and is started
			// with share_type as request code.
			case SHARE_IMAGE:
				if(!isPdfMode){
					cacheImage();
				}
				
				if(isDebug) Log.e(TAG,"send image: "+(isPdfMode?image_path:temp_path));
				if(share_type==BOX){
					File imageFile = new File(isPdfMode?image_path:temp_path);
					// Casting to int keeps whole seconds, e.g. 12345678 ms gives 12345; the
					// extension is kept so the upload has the same file type.
					String tempName = String.format(TEMP_NAME_FORMAT, (int)(new Date().getTime()/1000), 
							Unity.getFileExtension(imageFile.getName()));
					File boxTempImage = new File(imageFile.getParent(), tempName);
					try {
						Unity.copyFile(imageFile, boxTempImage);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// The copy sits beside the source file and survives until the upload task's
					// onPostExecute deletes it, so the working file itself is never removed by the
					// upload.
					mBoxPath = boxTempImage.getAbsolutePath();
				}
				intent.putExtra("image_path",isPdfMode?image_path:temp_path);
				switch(share_type){
				case FACEBOOK:
					//Check facebook app
					String fb_path[]={"com.facebook.orca","com.facebook.katana","com.example.facebook","com.facebook.android"};
					boolean ret= false;
					for(String s:fb_path){
						if(B1_Edit_Image_Activity.isPackageExisted(context, s)){
							ret= true;
							break;
						}
					}
					if(!ret){
						Unity.createAlertDialog(context, getString(R.string.WARNING), getString(R.string.INSTALL_FACEBOOK_APP_ALERT), getString(R.string.OK), null, null, new DialogInterface.OnClickListener() {				
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}, null, null);
						// Leaves only the inner switch; the outer break follows, and the loading
						// dialog is still dismissed.
						break;
					}
					
					intent.setClass(B1_Edit_Image_Activity.this, FacebookV4Activity.class);
					startActivityForResult(intent,share_type);
					
					break;
				// An authenticated client goes straight to the folder picker; otherwise OAuth runs
				// first and its result continues to doBoxUpload through onActivityResult.
				case BOX:
					if(my.mBoxAndroidClient != null && my.mBoxAndroidClient.isAuthenticated())
						doBoxUpload();
					else {
						startBoxAuthentication();
					}
					break;
				case EVERNOTE:
					intent.setClass(B1_Edit_Image_Activity.this, EvernoteActivity.class);
					startActivityForResult(intent,share_type);
					break;	
				case DROPBOX:
					intent.setClass(B1_Edit_Image_Activity.this, DropBoxActivity.class);
					startActivityForResult(intent,share_type);
					break;
				case SKYDRIVE:
					intent.setClass(B1_Edit_Image_Activity.this, SkyDriveActivity.class);
					startActivityForResult(intent,share_type);
					break;
				case GOOGLEDRIVE:
					intent.setClass(B1_Edit_Image_Activity.this,GoogleDriveActivity.class);
					startActivityForResult(intent,share_type);
					break;
				}
				break;
			// Deletes nothing here; it returns isDeleting, showMsg and position so the caller
			// removes the entry, then closes the screen.
			case DELETE_FILE:
				Log.e(TAG,"aaaaaaaaaaaaaaaaaaaaaaaaa position="+position);
				intent.putExtra("isDeleting", true);
				intent.putExtra("showMsg", true);
				intent.putExtra("position", position);
				setResult(RESULT_OK, intent);
				finish();
				activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
				break;
			// Posted once, after the first layout, so the frame layout has a size when the bitmap
			// is handed to it; it only decodes a file when init left mBitmap null.
			case LOADING_IMAGE:
				if(mBitmap==null){
					if(isPdfMode){
						if(myImageViewFrameLayout!=null)
							mBitmap = getBitmapFromFile(pdfImagePath);
					}
					else
						mBitmap = getBitmapFromFile(image_path);
				}
				if(mBitmap!=null)
					setMyImageFrmae_ChangePage();
				break;
			// Removes the temp copy and the .icon_ thumbnail built for it in the same folder;
			// posted from myDestroy, so it runs after the activity is torn down.
			case DELETE_TEMP_FILE:
				if(temp_path!=null){
					File tempFile = new File(temp_path);
					File tempThumbFile = new File(tempFile.getParent(),".icon_"+Unity.getFileName(tempFile.getName())+".jpg");
					if(tempFile!=null&&tempThumbFile!=null){
						tempFile.delete();
						tempThumbFile.delete();
					}
				}
				break;

			// Drops the drawing layer, deselects the tools (a pen picked again makes a new layer) and
			// restores the scan temp image. isSaved was already cleared by the caller.
			case CLEAR_DRAW:
				// Closing the tool tabs resets the action to zoom before the draw area is removed.
				closeAllPenType();
				myImageViewFrameLayout.removeDrawArea();
				resetImage();
				break;
			}
			// Runs after every case, including those that already finished the activity, so the
			// dialog never stays on screen.
			if(loadingDialog!=null && loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
		};
	};

	/********************************************************************
	  * init
	 *******************************************************************/
	private void init(){
		// Reads the launch extras: path, isOverwriting, isCoping and position, which defaults to
		// -1.
		Intent intent = getIntent();
		image_path = intent.getStringExtra("path");
		// PDF mode hides the editing tools and rotation and crop buttons, and makes every save and
		// share use the PDF file directly.
		isPdfMode = Unity.getFileType(image_path)==fileType.PDF?true:false;
		isOverwriting = intent.getBooleanExtra("isOverwriting",false);
		isCoping = intent.getBooleanExtra("isCoping",false);
		position = intent.getIntExtra("position",-1);
		
		// Images get a working copy path inside my.TEMP_PATH named after the original file; PDFs
		// are never flattened, so this assignment is skipped for them.
		if(!isPdfMode)
			temp_path= my.TEMP_PATH +"/" + Unity.getFileNameAndExtension(image_path);		
		if(isDebug) Log.e(TAG,"path: "+image_path+" temp: "+temp_path+" isOverwriting: "+isOverwriting+" position: "+position);
		orige_rect = new Rect();
		chop_rect = new Rect();
		chopList = new ArrayList<MyChopInfo>();
		isChopMode = false;
		isSaved = false;
		isDeleting = false;
		isFirstWriting = true;
		now_pen_type = NONE;
		draw_top_btn1 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg1);
		draw_top_btn2 = ui.readBitmapDrawableForWR(R.drawable.top_btn_bg2);
		draw_option_btn1 = ui.readBitmapDrawableForWR(R.drawable.option_btn1);
		draw_option_btn2 = ui.readBitmapDrawableForWR(R.drawable.option_btn2);
		draw_cancel1 = ui.readBitmapDrawableForWR(R.drawable.option_cancel1);
		draw_cancel2 = ui.readBitmapDrawableForWR(R.drawable.option_cancel2);

		// Entries 0, 1 and 2 are the left, middle and right tab images for PENCIL, ERASER and
		// LIGHTER.
		draw_type_clicked = new Drawable[3];
		draw_type_unclicked = new Drawable[3];
		draw_type_unclicked[0] = ui.readBitmapDrawableForWR(R.drawable.edit_tool_left1);
		draw_type_clicked[0] = ui.readBitmapDrawableForWR(R.drawable.edit_tool_left2);
		draw_type_unclicked[1] = ui.readBitmapDrawableForWR(R.drawable.edit_tool_middle1);
		draw_type_clicked[1] = ui.readBitmapDrawableForWR(R.drawable.edit_tool_middle2);
		draw_type_unclicked[2] = ui.readBitmapDrawableForWR(R.drawable.edit_tool_right1);
		draw_type_clicked[2] = ui.readBitmapDrawableForWR(R.drawable.edit_tool_right2);

		// Shown at once and first dismissed when the handler processes LOADING_IMAGE after layout,
		// which covers the wait while the image loads.
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setMessage("");
		loadingDialog.setCancelable(false);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));
		loadingDialog.show();

		popupDialog = new ProgressDialog(context);
		popupDialog.setCancelable(false);
		popupDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		
		imageType = Unity.getFileType(image_path);	
		// For images, mBitmap is decoded subsampled while ui.getImageWH supplies the full pixel
		// size read from the file.
		switch(imageType){
		case IMG:
			mBitmap = getBitmapFromFile(image_path);
			BitmapFactory.Options opts_img = ui.getImageWH(new File(image_path),false); 
				realImageWidth = opts_img.outWidth;
				realImageHeight = opts_img.outHeight;
			// Example: a 3264 x 2448 file decoded at 816 x 612 gives realImageScale 4.0, which
			// chopImage uses to turn bitmap pixels back into file pixels.
			realImageScale = (float)realImageWidth/mBitmap.getWidth();
			break;
		case PDF:
			// The page image path is built from my.TEMP_PATH and the PDF's name with a .jpg
			// extension; the page callback and LOADING_IMAGE read it later.
			pdfImagePath = my.TEMP_PATH + "/"+Unity.getFileName(image_path)+".jpg";
			if(isDebug) Log.e(TAG,"pdfImagePath: "+pdfImagePath);
			if(myImageViewFrameLayout!=null)
				mBitmap = getBitmapFromFile(pdfImagePath);
			
			break;
		}

		// Built last because the dialogs' adapters read isPdfMode and the option button drawables
		// loaded above.
		createFileManageDialog();
		createShareDialog();
		createDrawingOptionsDialog();
	}
	/********************************************************************
	  * Create View
	 *******************************************************************/
	@Override
	void myCreateView(){
		// init must run first: the views below read isPdfMode, isOverwriting and the drawables it
		// loads.
		init();

		main.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));
		
		fl_top_bar = ui.createFrameLayout(main, R.drawable.top_bar_bg, 0, 0, Gravity.TOP, 0, 0, 0, 0);
		fl_back = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, 
				Gravity.LEFT|Gravity.CENTER_VERTICAL, 15, 0, 0, 0);
		// Acts on press-down. In crop mode the press cancels the crop and removes the selection;
		// otherwise it posts GO_TO_BACK.
		fl_back.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch(arg1.getAction()){
				case MotionEvent.ACTION_DOWN:
					fl_back.setBackgroundDrawable(draw_top_btn2);
					if(isChopMode){
						isChopMode = false;
						changeChopMode(isChopMode);
					}
					else
						handler.sendEmptyMessage(GO_TO_BACK);
					break;
				case MotionEvent.ACTION_UP:
					fl_back.setBackgroundDrawable(draw_top_btn1);
					break;
				}
				return true;
			}
		});
		tv_back = ui.createTextView(fl_back, 0, getString(R.string.BACK), 22, -2, -2, Color.WHITE, 
				3, Gravity.CENTER, 0, 0, 0, 0)	;
		tv_back.setShadowLayer(1, 2, 2, Color.BLACK);
		// Opens the drawing options dialog (Save or Clear); hidden for PDFs, which cannot be drawn
		// on.
		iv_save = ui.createImageView(fl_top_bar, 0, R.drawable.edit_menu1, R.drawable.edit_menu2, 0, 0, 
				1, Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0, 15, 0, new OnClickListener(){

					@Override
					public void onClick(View v) {
						drawingOptionsDialog.show();
					}
			
		});

		iv_save.setVisibility(isPdfMode?View.GONE:View.VISIBLE);
		fl_ok = ui.createFrameLayout(fl_top_bar, 0, 50, 50, Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0, 25, 0);
		fl_ok.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.confirm));
		// chopImage must run before changeChopMode(false), because leaving crop mode removes and
		// nulls myDrawView, whose rectangle chopImage reads.
		fl_ok.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					//crop the current image and leave chop mode
					chopImage(myImageViewFrameLayout, myDrawView);
					isChopMode = false;
					changeChopMode(isChopMode);
					break;
				case MotionEvent.ACTION_UP:
					break;
				}

				return true;
			}
		});
		fl_ok.setVisibility(View.GONE);

		fl_add_pdf = ui.createFrameLayout(fl_top_bar, R.drawable.top_btn_bg1, 0, 0, 
				Gravity.RIGHT|Gravity.CENTER_VERTICAL, 0, 0, 25, 0);
		// Outside the FOLDER screen it opens the folder picker with ADD_PDF, and an OK result
		// returns to the caller; on the FOLDER screen it only flashes the loading dialog for 200
		// ms.
		fl_add_pdf.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					fl_add_pdf.setBackgroundDrawable(draw_top_btn2);
					if(my.now_act!=MyData.FOLDER){
						Intent intent = new Intent(B1_Edit_Image_Activity.this, B2_Select_Folder_Activity.class);
						intent.putExtra("paths", new String [] {image_path} );
						startActivityForResult(intent,ADD_PDF);
						activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
					}
					else {
						loadingDialog.show();
						handler.postDelayed(new Runnable(){
							@Override
							public void run() {
								loadingDialog.dismiss();
							}}, 200);
					}
					break;
				case MotionEvent.ACTION_UP:
					fl_add_pdf.setBackgroundDrawable(draw_top_btn1);
					break;
				}
				return true;
			}
		});
		// Shown only for PDFs that are not being overwritten.
		fl_add_pdf.setVisibility(isPdfMode&&!isOverwriting ? View.VISIBLE : View.GONE);

		TextView tv_add_pdf = ui.createTextView(fl_add_pdf, 0, getString(R.string.ADD_TO), 22, -2, -2, Color.WHITE, 
				3, Gravity.CENTER, 0, 0, 0, 0)	;
		tv_add_pdf.setShadowLayer(1, 2, 2, Color.BLACK);

		edit_layout = ui.createLinearLayout(fl_top_bar, 0, false, -2, -2, Gravity.CENTER, 15, 0, 0, 0);
		edit_layout.setVisibility(isPdfMode?View.GONE:View.VISIBLE);

		fl_pen_type = new FrameLayout[3];
		fl_pen_type[0] = ui.createFrameLayout(edit_layout, R.drawable.edit_tool_left1, 0, 0, 
				Gravity.CENTER, 0, 0, 0, 0);
		// Tapping the active tab closes it; tapping another tab makes it active and shows its
		// tray. The eraser and highlighter tabs below follow the same rule.
		fl_pen_type[0].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					if(now_pen_type==PENCIL){
						closeAllPenType();
					}
					else {
						setNowPenType(PENCIL);	
					}
					
					break;
				case MotionEvent.ACTION_UP:
					
					break;
				}
				return true;
			}
		});
		// Uses size 19 when the pencil label is under five characters and 14 otherwise; the eraser
		// and highlighter tabs test the same pencil label, so all three share one size.
		tv_pencil = ui.createTextView(fl_pen_type[0], 0, getString(R.string.PANCIL), getString(R.string.PANCIL).length()<5?19:14, -2, -2, Color.WHITE, 
				3, Gravity.CENTER, 0, 0, 0, 0)	;
		tv_pencil.setShadowLayer(1, 2, 2, Color.BLACK);
		fl_pen_type[1] = ui.createFrameLayout(edit_layout, R.drawable.edit_tool_middle1, 0, 0, 
				Gravity.CENTER, 0, 0, 0, 0);
		fl_pen_type[1].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					if(now_pen_type==ERASER)
						closeAllPenType();
					else 
						setNowPenType(ERASER);	
					
					break;
				case MotionEvent.ACTION_UP:
					
					break;
				}
				return true;
			}
		});
		tv_eraser = ui.createTextView(fl_pen_type[1], 0, getString(R.string.ERASER), getString(R.string.PANCIL).length()<5?19:14, -2, -2, Color.WHITE, 
				3, Gravity.CENTER, 0, 0, 0, 0);
		tv_eraser.setShadowLayer(1, 2, 2, Color.BLACK);
		fl_pen_type[2] = ui.createFrameLayout(edit_layout, R.drawable.edit_tool_right1, 0, 0, 
				Gravity.CENTER, 0, 0, 0, 0);
		fl_pen_type[2].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					if(now_pen_type==LIGHTER)
						closeAllPenType();
					else 
						setNowPenType(LIGHTER);	
					
					break;
				case MotionEvent.ACTION_UP:
					
					break;
				}
				return true;
			}
		});
		tv_lighter = ui.createTextView(fl_pen_type[2], 0, getString(R.string.LIGHTER), getString(R.string.PANCIL).length()<5?19:14, -2, -2, Color.WHITE, 
				3, Gravity.CENTER, 0, 0, 0, 0);
		tv_lighter.setShadowLayer(1, 2, 2, Color.BLACK);

		fl_image = ui.createFrameLayout(main, 0, LayoutParams.FILL_PARENT, 760, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 88, 0, 0);
		fl_image.setBackgroundColor(Color.BLACK);
		// Runs once: it records the laid-out size, posts LOADING_IMAGE so the image is loaded into
		// a view that has dimensions, then removes itself so later layouts do not reload.
		fl_image.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				fl_image_width = fl_image.getWidth();
				fl_image_height = fl_image.getHeight();

				handler.sendEmptyMessage(LOADING_IMAGE);
				
				fl_image.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
		// PDFs are shown as a list of rendered pages; images go into MyImageViewFrameLayout, which
		// does the drawing, rotation and cropping. myImageViewFrameLayout stays null in PDF mode,
		// hence the null checks elsewhere.
		if(isPdfMode ){
			fl_image.setBackgroundColor(Color.WHITE);
			MyPdfRenderer myPdfRenderer = new MyPdfRenderer(context, image_path, ui.screenWidth, ui.screenHeight);
			myPdfRenderer.listView.setDividerHeight((int)(5.0*ui.scaleH));
			ui.ViewAddToFrameLayout(fl_image, myPdfRenderer.listView, 
					0, 0, fl_image_width, fl_image_height, Gravity.CENTER, 0, 0, 0, 0, defaultWH.DEFAULT_FPW_FPH);
		}
		else {
			myImageViewFrameLayout = new MyImageViewFrameLayout(context, my, ui);
			ui.ViewAddToFrameLayout(fl_image, myImageViewFrameLayout, 
					0, 0, fl_image_width, fl_image_height, Gravity.CENTER, 0, 0, 0, 0, defaultWH.DEFAULT_FPW_FPH);
			setMyImageFrmae_TouchEvent();
		}

		//pen layout
		ll_pen_layout = new LinearLayout[3];
		// Three trays, pencil colours, eraser sizes and highlighter colours, hidden until a tab
		// shows one; the index matches PENCIL, ERASER and LIGHTER.
		ll_pen_layout[0] = ui.createLinearLayout(main, R.drawable.edit_tool_bg, false, 0, 0, 
				Gravity.TOP|Gravity.CENTER_HORIZONTAL, 15, 65, 0, 0);
		ll_pen_layout[0].setGravity(Gravity.CENTER);
		ll_pen_layout[0].setVisibility(View.GONE);
		BitmapFactory.Options opts_edit_bg = ui.getImageWH(R.drawable.edit_tool_bg, false);
		// Three cells per tray: a third of the background width less 10, e.g. 600 px gives 190;
		// height is the background height less 47.
		int pen_width = opts_edit_bg.outWidth/3-10;
		int pen_height = opts_edit_bg.outHeight-47;
		int paddingTop = 7;
		//layout 0
		fl_pen = new FrameLayout[8];
		// fl_pen indices 0 to 7 equal the pen codes passed to selectEditTool, so cell i sets pen
		// i.
		fl_pen[0] = ui.createFrameLayout(ll_pen_layout[0], 0, pen_width, pen_height, 
				Gravity.CENTER, 0, paddingTop, 0, 0);
		fl_pen[0].setBackgroundResource(R.drawable.pen_bg);
		fl_pen[0].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
					selectEditTool(PENCIL,RED_PENCIL);
					break;
				}
				return true;
			}
		});
		
		ui.createImageView(fl_pen[0], 0, R.drawable.pen_red, 0, 0,0,0, Gravity.CENTER, 
				0,0,0,0,null,false);
		fl_pen[1] = ui.createFrameLayout(ll_pen_layout[0], 0, pen_width, pen_height, 
				Gravity.CENTER, 0, paddingTop, 0, 0);
		fl_pen[1].setBackgroundResource(R.drawable.pen_bg);
		fl_pen[1].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					selectEditTool(PENCIL,BLUE_PENCIL);
					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_pen[1], 0, R.drawable.pen_blue, 0, 0,0,0, Gravity.CENTER, 
				0,0,0,0,null,false);
		fl_pen[2] = ui.createFrameLayout(ll_pen_layout[0], 0, pen_width, pen_height, 
				Gravity.CENTER, 0, paddingTop, 0, 0);
		fl_pen[2].setBackgroundColor(Color.WHITE);
		fl_pen[2].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					selectEditTool(PENCIL,BLACK_PENCIL);
					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_pen[2], 0, R.drawable.pen_black, 0, 0,0,0, Gravity.CENTER, 
				0,0,0,0,null,false);
		//layout 1
		pen_width = opts_edit_bg.outWidth/2-18;
		// The eraser tray holds two cells, each half the background width less 18, e.g. 600 px
		// gives 282.
		ll_pen_layout[1] = ui.createLinearLayout(main, R.drawable.edit_tool_bg, false, 0, 0, 
				Gravity.TOP|Gravity.CENTER_HORIZONTAL, 15, 65, 0, 0);
		ll_pen_layout[1].setGravity(Gravity.CENTER);
		ll_pen_layout[1].setVisibility(View.GONE);
		fl_pen[3] = ui.createFrameLayout(ll_pen_layout[1], 0, pen_width, pen_height, 
				Gravity.CENTER, 0, paddingTop, 0, 0);
		fl_pen[3].setBackgroundResource(R.drawable.pen_bg);
		fl_pen[3].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					selectEditTool(ERASER,BIG_ERASER);
					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_pen[3], 0, R.drawable.rubber_big, 0, 0,0,0, Gravity.CENTER, 
				0,0,0,0,null,false);
		fl_pen[4] = ui.createFrameLayout(ll_pen_layout[1], 0, pen_width, pen_height, 
				Gravity.CENTER, 0, paddingTop, 0, 0);
		fl_pen[4].setBackgroundColor(Color.WHITE);
		fl_pen[4].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					selectEditTool(ERASER,SMALL_ERASER);
					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_pen[4], 0, R.drawable.rubber_small, 0, 0,0,0, Gravity.CENTER, 
				0,0,0,0,null,false);
		//layout 2
		pen_width = opts_edit_bg.outWidth/3-10;
		ll_pen_layout[2] = ui.createLinearLayout(main, R.drawable.edit_tool_bg, false, 0, 0, 
				Gravity.TOP|Gravity.CENTER_HORIZONTAL, 15, 65, 0, 0);
		ll_pen_layout[2].setGravity(Gravity.CENTER);
		ll_pen_layout[2].setVisibility(View.GONE);
		fl_pen[5] = ui.createFrameLayout(ll_pen_layout[2], 0, pen_width, pen_height, 
				Gravity.CENTER, 0, paddingTop, 0, 0);
		fl_pen[5].setBackgroundResource(R.drawable.pen_bg);
		fl_pen[5].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					selectEditTool(LIGHTER,YELLOW_HIGHLIGHTER);
					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_pen[5], 0, R.drawable.fluorescent_yellow, 0, 0,0,0, Gravity.CENTER, 
				0,0,0,0,null,false);
		fl_pen[6] = ui.createFrameLayout(ll_pen_layout[2], 0, pen_width, pen_height, 
				Gravity.CENTER, 0, paddingTop, 0, 0);
		fl_pen[6].setBackgroundResource(R.drawable.pen_bg);
		fl_pen[6].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					selectEditTool(LIGHTER,GREEN_HIGHLIGHTER);
					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_pen[6], 0, R.drawable.fluorescent_green, 0, 0,0,0, Gravity.CENTER, 
				0,0,0,0,null,false);
		fl_pen[7] = ui.createFrameLayout(ll_pen_layout[2], 0, pen_width, pen_height, 
				Gravity.CENTER, 0, paddingTop, 0, 0);
		fl_pen[7].setBackgroundColor(Color.WHITE);
		fl_pen[7].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					selectEditTool(LIGHTER,BLUE_HIGHLIGHTER);
					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_pen[7], 0, R.drawable.fluorescent_blue, 0, 0,0,0, Gravity.CENTER, 
				0,0,0,0,null,false);



		//bottom img			
		bottom_layout=
				ui.createLinearLayout(main, 0, false, LayoutParams.FILL_PARENT, 80, 
						Gravity.BOTTOM, 0, 0, 0, 0);
		bottom_layout.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.black_bar));

		// Five bottom buttons: file actions, rotate left, rotate right, crop and delete; the
		// rotate and crop buttons are made invisible, not removed, for PDFs so the layout keeps
		// its spacing.
		fl_btn = new FrameLayout[5];
		fl_btn[0] = ui.createFrameLayout(bottom_layout, 0, BUTTON_WIDTH, 75, Gravity.CENTER, 3, 0, 0, 0);
		fl_btn[0].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					fileManageDialog.show();

					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_btn[0], 0, R.drawable.share_btn, 0, 0,0,0, Gravity.CENTER, 
				0,0,0,0,null,false);
		fl_btn[1] = ui.createFrameLayout(bottom_layout, 0, BUTTON_WIDTH, 75, Gravity.CENTER, 3, 0, 0, 0);
		fl_btn[1].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					// rotateImage returns the turned bitmap, which replaces mBitmap; the full size
					// is swapped because a 90 degree turn exchanges width and height.
					mBitmap = myImageViewFrameLayout.rotateImage(current_page, -90);
					changeRealWidthAndHeight();
					if(isDebug) Log.e(TAG,"left: "+myImageViewFrameLayout.getImageAngle());
					break;
				}
				return true;
			}
		});
		fl_btn[1].setVisibility(isPdfMode?View.INVISIBLE:View.VISIBLE);
		ui.createImageView(fl_btn[1], 0, R.drawable.undo_btn, 0, 0,0,0, Gravity.CENTER, 
				0,0,0,0,null,false);
		fl_btn[2] = ui.createFrameLayout(bottom_layout, 0, BUTTON_WIDTH, 75, Gravity.CENTER, 3, 0, 0, 0);
		fl_btn[2].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:

					mBitmap = myImageViewFrameLayout.rotateImage(current_page, 90);
					changeRealWidthAndHeight();
					
					if(isDebug) Log.e(TAG,"Right : "+myImageViewFrameLayout.getImageAngle());
					break;
				}
				return true;
			}
		});
		
		fl_btn[2].setVisibility(isPdfMode?View.INVISIBLE:View.VISIBLE);
		ui.createImageView(fl_btn[2], 0, R.drawable.redo_btn, 0, 0,0,0, Gravity.CENTER, 
				0,0,0,0,null,false);

		fl_btn[3] = ui.createFrameLayout(bottom_layout, 0, BUTTON_WIDTH, 75, Gravity.CENTER, 3, 0, 0, 0);
		fl_btn[3].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					closeAllPenType();
					// closeAllPenType sets the action to zoom and hides the trays before startChop
					// switches the action to none for the selection.
					startChop(myImageViewFrameLayout, mBitmap);
					break;
				}
				return true;
			}
		});
		fl_btn[3].setVisibility(isPdfMode?View.INVISIBLE:View.VISIBLE);
		ui.createImageView(fl_btn[3], 0, R.drawable.crop_btn, 0, 0,0,0, Gravity.CENTER, 
				0,0,0,0,null,false);

		fl_btn[4] = ui.createFrameLayout(bottom_layout, 0, BUTTON_WIDTH, 75, Gravity.CENTER, 3, 0, 0, 0);
		fl_btn[4].setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					Log.e(TAG,"cccccccccccccccc");
					// Shows the loading dialog and posts DELETE_FILE, which returns a delete
					// result to the caller and finishes.
					loadingDialog.show();
					showProgressBar(true);
					closeAllPenType();
					handler.sendEmptyMessage(DELETE_FILE);
					break;
				}
				return true;
			}
		});
		ui.createImageView(fl_btn[4], 0, R.drawable.rubbish_bin_btn2, 0, 0,0,0, Gravity.CENTER, 
				0,0,0,0,null,false);

		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getText(R.string.SYNCHRONIZING));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));

	}

	@Override
	void myChangeView(boolean landscape){
		Log.e("aaa", "B1 myChangeView 111");
	}

	/********************************************************************
	 * Callback
	*******************************************************************/
	private void closeAllPenType(){
		// Resets the tool state, puts the frame layout back into zoom, unhighlights all three tabs
		// and hides all trays; the loop bound of 3 is shared by fl_pen_type and
		// draw_type_unclicked.
		now_pen_type = NONE;
		if(myImageViewFrameLayout!=null)
			myImageViewFrameLayout.action = ACTION.ACT_ZOOM;
		for(int i=0;i<ll_pen_layout.length;i++){
			fl_pen_type[i].setBackgroundDrawable(draw_type_unclicked[i]);
			ll_pen_layout[i].setVisibility(View.GONE);
		}
	}

	private void setNowPenType(int penType){
		// Closing first also resets the action to zoom, so a tab choice alone does not draw;
		// drawing starts only when a tray cell calls selectEditTool.
		closeAllPenType();
		
		now_pen_type = penType;
		
		for(int i=0;i<ll_pen_layout.length;i++){
			if(i==penType){
				fl_pen_type[i].setBackgroundDrawable(draw_type_clicked[i]);
				ll_pen_layout[i].setVisibility(View.VISIBLE);
			}
			else{
				ll_pen_layout[i].setVisibility(View.GONE);
			}
		}
	}

	private void selectEditTool(int penType,int pen){
		// Applies the pen and its colour, then hides only the tray; the tab stays highlighted and
		// now_pen_type unchanged, so tapping the tab again closes it.
		setPenCommand(pen, TOOLS_COLOR[pen]);
		ll_pen_layout[penType].setVisibility(View.GONE);
	}

	private void startChop(MyImageViewFrameLayout mFrameLayout, Bitmap bitmap){
		// Entering crop mode scales the image to fit before its size and position are read below,
		// so the selection overlay matches what is on screen.
		isChopMode = true;
		changeChopMode(isChopMode);

		int image_width = mFrameLayout.getImageWidth();
		int image_height = mFrameLayout.getImageHeight();
		Rect image_rect = mFrameLayout.getImageViewRect();

		if(isDebug) Log.e(TAG,"fl_image w:"+fl_image_width+" h:"+fl_image_height);
		if(isDebug) Log.e(TAG,"framelayout w:"+image_width+" h:"+image_height);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(image_width, image_height);
		params.gravity = Gravity.LEFT|Gravity.TOP;
		params.leftMargin = (int) mFrameLayout.getImageTransLatationX();
		params.topMargin = (int) mFrameLayout.getImageTransLatationY();


		// ColorBall size is measured once from a throwaway instance and cached; 0 in either field
		// means not yet measured.
		if(ball_width==0||ball_height==0){
			ColorBall colorBall = new ColorBall(context, 0, R.drawable.left_top, null);
			ball_width = colorBall.getWidthOfBall();
			ball_height = colorBall.getHeightOfBall();
			if(isDebug) Log.e(TAG,"colorball w:"+ball_width+" h:"+ball_height);
		}
		// The selection's end corner is inset by one ball width and two ball heights; e.g. an
		// image at left 0, top 100, 800 x 600 with 40 px balls gives endX 760 and endY 620.
		float endX = image_rect.left+image_width - ball_width;
		float endY = image_rect.top+image_height - (ball_height*2);
		
		if(isDebug) Log.e(TAG,"left: "+image_rect.left+" top:"+image_rect.top+" right:"+image_rect.right+" bottom:"+image_rect.bottom);

		// Saved as the reference frame for getScaledRect before the overlay is added.
		orige_rect.set(image_rect.left, image_rect.top, (int)endX, (int)endY);
		myDrawView = new MyDrawView(context, image_rect.left, image_rect.top, endX, endY);
		fl_image.addView(myDrawView, params);

		// Touches on the image are disabled so drags move only the crop handles;
		// changeChopMode(false) puts the action back to zoom when crop mode ends.
		if(myImageViewFrameLayout!=null)
			myImageViewFrameLayout.setEnabled(false);
	}

	private void chopImage(MyImageViewFrameLayout mFrameLayout, MyDrawView drawView){

		// Crops the decoded bitmap to the selection and queues the same crop in full-resolution
		// pixels for the next flatten; any early return leaves mBitmap and chopList untouched.
		Bitmap bitmap = mBitmap;
		if(bitmap==null){
			if(isDebug) Log.e(TAG,"FrameLayout cache is null.");
			return;
		}
		if(isDebug) Log.e(TAG,"previous chop angle: "+mFrameLayout.getImageAngle());
		if(isDebug) Log.e(TAG,"mBitmap w: "+mBitmap.getWidth()+" h: "+mBitmap.getHeight());
		if(isDebug) Log.e(TAG,"realImage w: "+realImageWidth+" h: "+realImageHeight+" scale: "+realImageScale);
		int leftMargin = (int) mFrameLayout.getImageTransLatationX();
		int topMargin = (int) mFrameLayout.getImageTransLatationY();

		if(isDebug) Log.e(TAG,"left margin: "+leftMargin+" top: "+topMargin);

		Rect imageRect = drawView.getRect();
		// A negative coordinate means the selection left the overlay, and the crop is dropped.
		if(imageRect.left<0||imageRect.top<0||imageRect.right<0||imageRect.bottom<0){
			if(isDebug) Log.e(TAG,"Chop Image failed.");
			return;
		}
		if(isDebug) Log.e(TAG,"crop left:"+imageRect.left+" top:"+imageRect.top+" right:"+(imageRect.right+ball_width)+" bottom:"+(imageRect.bottom+ball_height));

		// chop_rect is in decoded bitmap pixels and realRect in file pixels; both come from the
		// same screen rectangle.
		chop_rect = getScaledRect(mFrameLayout, imageRect, bitmap.getWidth(), bitmap.getHeight());

		if(isDebug) Log.e(TAG,"orig left:"+orige_rect.left+" top:"+orige_rect.top+" right:"+orige_rect.right+" bottom:"+orige_rect.bottom+" width:"+orige_rect.width()+" height: "+orige_rect.height());
		if(isDebug) Log.e(TAG,"scale crop left:"+chop_rect.left+" top:"+chop_rect.top+" right:"+chop_rect.right+" bottom:"+chop_rect.bottom+" width: "+chop_rect.width()+" height: "+chop_rect.height());

		Rect realRect = getScaledRect(mFrameLayout, imageRect, realImageWidth, realImageHeight);

		if(isDebug) Log.e(TAG,"real left:"+realRect.left+" top:"+realRect.top+" right:"+realRect.right+" bottom:"+realRect.bottom+" width:"+realRect.width()+" height: "+realRect.height());

		// Stops when the scaled extent is zero or negative, which createBitmap would reject.
		if(chop_rect.left+chop_rect.width()<=0||chop_rect.top+chop_rect.height()<=0)
			return;

		//chop real data
		if(chopList!=null) chopList.add(new MyChopInfo(mFrameLayout.getImageAngle(),realRect));			
		if(isDebug) Log.e(TAG,"new width: "+ (chop_rect.left+chop_rect.width())+" height: "+(chop_rect.top+chop_rect.height()));
		// left plus width() equals the right field, which getScaledRect fills with the scaled
		// selection width; e.g. 500 bitmap pixels at scale 4.0 give a real width of 2000.
		realImageWidth = (int) ((chop_rect.left+chop_rect.width())*realImageScale);
		realImageHeight = (int) ((chop_rect.top+chop_rect.height())*realImageScale);

		if(myImageViewFrameLayout!=null && isDebug) Log.e(TAG,"new real image width: "+realImageWidth+" height: "+realImageHeight
				+" angle: "+myImageViewFrameLayout.getImageAngle());

		// createBitmap takes x, y, width, height, and the right and bottom fields hold the width
		// and height here, not edges; it throws if x plus width or y plus height exceeds the
		// bitmap.
		mBitmap = Bitmap.createBitmap(bitmap, 
				chop_rect.left, chop_rect.top, 
				chop_rect.right, chop_rect.bottom);

		// The drawing layer is clipped to the same rectangle before the page callback is
		// re-registered with the cropped bitmap.
		if(myImageViewFrameLayout!=null)
			myImageViewFrameLayout.Paint_clipRect(chop_rect);
		setMyImageFrmae_ChangePage();

	}

	private Rect getScaledRect(MyImageViewFrameLayout mFrameLayout, Rect imageRect, int width, int height){
		// Left and top become offsets from orige_rect, scaled; right and bottom become the
		// selection's width and height including the ball size, scaled. The result therefore holds
		// x, y, width, height. Example: layout width 800 and target width 1600 with left 140,
		// orige left 100, right 500 and ball 40 give left (40*1600)/800 = 80 and right
		// (400*1600)/800 = 800. Multiplying before dividing keeps precision; a zero image width
		// would throw ArithmeticException.
		int layout_width = mFrameLayout.getImageWidth();
		int layout_height = mFrameLayout.getImageHeight();
		Rect rect = new Rect();

		rect.left = (imageRect.left-orige_rect.left)*width/layout_width;
		rect.top = (imageRect.top-orige_rect.top)*height/layout_height;
		rect.right = (imageRect.right-imageRect.left+ball_width)*width/layout_width;
		rect.bottom = (imageRect.bottom-imageRect.top+ball_height)*height/layout_height;

		return rect;
	}

	private void changeRealWidthAndHeight(){
		// A 90 degree turn swaps the axes, e.g. 4000 x 3000 becomes 3000 x 4000.
		int temp = realImageWidth;
		realImageWidth = realImageHeight;
		realImageHeight = temp;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Box codes go to their handlers whatever the result. Other codes act only on RESULT_OK,
		// except that a cancelled save clears isSaved.
		switch(requestCode){
		case BOX_AUTH_REQUEST:
			onBoxAuthenticated(resultCode, data);
			break;
		case BOX_UPLOAD_REQUEST:
			onBoxFolderSelected(resultCode, data);
			break;
		default:
			if(resultCode==RESULT_OK){
				switch(requestCode){
				case SAVE_TEMP_IMAGE:
					// Records whether the folder picker reported a delete, so GO_TO_BACK can pass
					// it on.
					isDeleting = data.getBooleanExtra("isDeleting", false);
					break;
				case ADD_PDF:
					handler.sendEmptyMessage(GO_TO_BACK);
					break;
				}
			}
			else if(resultCode==RESULT_CANCELED && requestCode==SAVE_TEMP_IMAGE){
				// With isSaved false, leaving a scan restores the untouched scan image.
				isSaved = false;
			}

			break;
		}
	}
	private void changeChopMode(boolean enabled){

		// Bottom buttons are disabled in crop mode so rotate, delete or a second crop cannot run
		// while a selection is open.
		for(FrameLayout fl:fl_btn)
			fl.setEnabled(!enabled?true:false);

		if(enabled){

			if(myImageViewFrameLayout!=null)
			myImageViewFrameLayout.action = ACTION.ACT_NONE;
			if(myImageViewFrameLayout!=null)
			myImageViewFrameLayout.scaleToFitCenter();
			tv_back.setText(R.string.CANCEL);
			iv_save.setVisibility(View.GONE);
			fl_ok.setVisibility(View.VISIBLE);
			edit_layout.setVisibility(View.GONE);
		}
		else {
			if(myImageViewFrameLayout!=null)
			myImageViewFrameLayout.action = ACTION.ACT_ZOOM;
			tv_back.setText(R.string.BACK);
			iv_save.setVisibility(View.VISIBLE);
			fl_ok.setVisibility(View.GONE);
			edit_layout.setVisibility(View.VISIBLE);
			
			// Removes the selection overlay and resets its handles; nulling myDrawView lets
			// myDestroy skip it.
			if(myDrawView!=null){
				fl_image.removeView(myDrawView);
				myDrawView.resetColorBalls();
				myDrawView = null;
			}
		}
	}

	private void createFileManageDialog(){
		// PDF mode lowers the dialog from 390 to 310 and the list from 350 to 280 because its
		// adapter hides one row; sizes are multiplied by ui.scaleW and ui.scaleH.
		int dialog_width = 455;
		int dialog_height = 390;
		if(isPdfMode)
			dialog_height = 310;
		//dialog
		fileManageDialog= new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

		fileManageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout ll_main = new LinearLayout(context);
		ll_main.setOrientation(LinearLayout.VERTICAL);
		set_object_width_height_gravity_position(ll_main, 0, dialog_width, dialog_height, Gravity.CENTER, 0, 0, 0, 0,
				ui.readBitmapDrawableForWR(R.drawable.option_bg), 0);
		TextView tv_title = ui.createTextView(ll_main, 0, getString(R.string.SHARE_TO), 24, 
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, getResources().getColor(R.color.option_title), 
				19, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 18, 0, 0)	;
		tv_title.setTypeface(my.font_face);
		tv_title.setShadowLayer(1, 2, 2, Color.BLACK);
		adapter = new MyListAdapter(context);

		list = ui.createListView(ll_main, null, null, 1, null, 
				-1, isPdfMode?280:350, Color.rgb(0, 138, 181), null, 
				0, -1, 
				Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 7, 0, 0, new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int position, long arg3) {
						// Puts back the normal background, since the row's touch listener set the
						// pressed one and returned false to let this click through.
						ViewHolder holder = (ViewHolder) view.getTag();
						holder.v[0].setBackgroundDrawable(draw_option_btn1);
						open_type = position;
						handler.sendEmptyMessage(OPEN_FILE);
						fileManageDialog.dismiss();
					}		
				},null);
		list.setAdapter(adapter);

		fileManageDialog.setContentView(ll_main);
		Window window = fileManageDialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams window_params = window.getAttributes();
		window_params.gravity = Gravity.CENTER;
		window.setLayout((int)(dialog_width*ui.scaleW), (int)(dialog_height*ui.scaleH));
		window.setAttributes(window_params);		

	}

	private void createShareDialog(){
		
		int dialog_width = 500;
		int dialog_height = 650;
		// Uses Theme_Dialog before Honeycomb and Theme_Holo_Light_Dialog from Honeycomb on.
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
			fileShareDialog = new Dialog(context, android.R.style.Theme_Dialog);
		else 
			fileShareDialog = new Dialog(context, android.R.style.Theme_Holo_Light_Dialog);
		fileShareDialog.setTitle(R.string.SHARE_TO);
		LinearLayout ll_main = new LinearLayout(context);
		ll_main.setOrientation(LinearLayout.VERTICAL);
		set_object_width_height_gravity_position(ll_main, 0, dialog_width, dialog_height, Gravity.CENTER, 0, 0, 0, 0,null, 0);
		
		share_list = ui.createGridView(ll_main, 0, 450, 500, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0,
				20, 0, 0, new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int position, long arg3) {
						
						// PDF mode hides grid entry 0, so positions are shifted by one: PDF
						// position 0 maps to code 1 (BOX), position 2 to 3 (DROPBOX).
						// MyGridAdapter applies the same shift, so labels and codes agree.
						share_type = (isPdfMode?1:0) + position;
						handler.sendEmptyMessage(SHARE_IMAGE);
						fileShareDialog.dismiss();
					}		
				});
		share_list.setNumColumns(2);
		share_adapter = new MyGridAdapter(context);
		share_list.setAdapter(share_adapter);

		fileShareDialog.setContentView(ll_main);
		Window window = fileShareDialog.getWindow();
		WindowManager.LayoutParams window_params = window.getAttributes();
		window_params.gravity = Gravity.CENTER;
		window.setLayout((int)(dialog_width*ui.scaleW), (int)(dialog_height*ui.scaleH));
		window.setAttributes(window_params);	

	}
	
	private void createDrawingOptionsDialog(){
		int dialog_width = 455;
		int dialog_height = 310;
		//dialog
		drawingOptionsDialog= new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);

		drawingOptionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout ll_main = new LinearLayout(context);
		ll_main.setOrientation(LinearLayout.VERTICAL);
		set_object_width_height_gravity_position(ll_main, 0, dialog_width, dialog_height, Gravity.CENTER, 0, 0, 0, 0,
				ui.readBitmapDrawableForWR(R.drawable.option_bg), 0);
		TextView tv_title = ui.createTextView(ll_main, 0, getString(R.string.DRAW_OPTION), 24, 
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, getResources().getColor(R.color.option_title), 
				19, Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 10, 0, 0)	;
		tv_title.setTypeface(my.font_face);
		tv_title.setShadowLayer(1, 2, 2, Color.BLACK);
		MyOptionsListAdapter options_adapter = new MyOptionsListAdapter(context);

		ListView options_list = ui.createListView(ll_main, null, null, 1, null, 
				-1, 150, Color.rgb(0, 138, 181), null, 
				0, -1, 
				Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 2, 0, 0,new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View view,
							int position, long arg3) {
						ViewHolder holder = (ViewHolder) view.getTag();
						holder.v[0].setBackgroundDrawable(draw_option_btn1);
						switch(position){
						// Save sets isSaved before the handler runs, so GO_TO_BACK will not
						// restore the scan image unless the picker is cancelled.
						case SAVE_DRAWING:
							loadingDialog.show();
							isSaved = true;
							handler.sendEmptyMessage(SAVE_TEMP_IMAGE);
							break;
						// Clear removes the drawing layer and restores the scan image; isSaved is
						// cleared first so that leaving also restores the original.
						case CLEAR_DRAWING:
							loadingDialog.show();
							isSaved = false;
							handler.sendEmptyMessage(CLEAR_DRAW);
							break;
						}
						drawingOptionsDialog.dismiss();
					}		
				},null);
		options_list.setAdapter(options_adapter);


		fl_cancel = ui.createFrameLayout(ll_main, 0, 400, 65, Gravity.CENTER, 0, 30, 0,0);
		fl_cancel.setBackgroundDrawable(draw_cancel1);
		// The cancel button dismisses on release, after showing its pressed image on press-down.
		fl_cancel.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					fl_cancel.setBackgroundDrawable(draw_cancel2);
					break;
				case MotionEvent.ACTION_UP:
					fl_cancel.setBackgroundDrawable(draw_cancel1);
					drawingOptionsDialog.dismiss();
					break;
				}
				return true;
			}
		});
		ui.createTextView(fl_cancel, 0, getString(R.string.CANCEL), 30, 
				-2, -2, Color.WHITE, 3, Gravity.CENTER, 
				0, 0, 0, 3);

		drawingOptionsDialog.setContentView(ll_main);
		Window window = drawingOptionsDialog.getWindow();
		window.setBackgroundDrawableResource(android.R.color.transparent);
		WindowManager.LayoutParams window_params = window.getAttributes();
		window_params.gravity = Gravity.CENTER;
		window.setLayout((int)(dialog_width*ui.scaleW), (int)(dialog_height*ui.scaleH));
		window.setAttributes(window_params);		

	}
	
	private void sendMail(String subject, String content, String path){
		// Sends the file as an ACTION_SEND stream with the given subject and body through a
		// chooser.
		File file = new File(path);
		Uri uri = Uri.fromFile(file);
		Intent it = new Intent(Intent.ACTION_SEND);
		it.putExtra(Intent.EXTRA_SUBJECT, subject);
		it.putExtra(Intent.EXTRA_TEXT, content);
		it.setType("plain/text");
		it.putExtra(Intent.EXTRA_STREAM, uri);
		activity.startActivity(Intent.createChooser(it, "Choose Email Client"));
	}
	private void setMyImageFrmae_TouchEvent(){
		/***********************************************************************
		 * Touch Event Listener
		 **********************************************************************/
		if(myImageViewFrameLayout!=null)
		myImageViewFrameLayout.setTouchEvent(new TouchEvent() {

			@Override
			public void down(ACTION action, int paraA, int paraB) {

			}

			@Override
			public void down2(ACTION action, int paraA, int paraB) {

			}

			@Override
			public void up(ACTION action, int paraA, int paraB) {

			}

			@Override
			public void move(ACTION action, int paraA, int paraB) {

			}

			@Override
			public void scale(float scale) {

			}

			@Override
			public void rotate(float degree) {

			}

			@Override
			public void translate(float trans_x, float trans_y) {

			}
		});
	}

	private void setMyImageFrmae_ChangePage(){

		/***********************************************************************
		 * Change Page Listener
		 **********************************************************************/
		if(myImageViewFrameLayout!=null)
		myImageViewFrameLayout.setChangePage(new ChangePage() {

			@Override
			public void preSetPage2Fail(int whatpage) {

			}

			@Override
			public Bitmap getPageBitmap(int page) {
				if(isDebug) Log.e(TAG, "page: "+page);
				if(isPdfMode){
					if(isDebug) Log.e(TAG, " path: "+pdfImagePath);
					mBitmap = getBitmapFromFile(pdfImagePath);
				}
				
				return mBitmap;
			}

			@Override
			public void inSetPageAfter() {

			}

			@Override
			public void inSetPage() {

			}

			@Override
			public float getServerScaleH() {
				return 1;
			}

			@Override
			public File getData(int page) {
				File file;
				if(isPdfMode)
					file = new File(pdfImagePath);
				else
					file = new File(image_path);
				
				return file;
			}

			@Override
			public String getString(int page) {
				return null;
			}

			@Override
			public int check(int page) {
				return -1;
			}

			@Override
			public void postSetPage() {

			}

			@Override
			public boolean preSetPage(boolean where_change, int page,
					boolean left_f) {
				return false;
			}

			@Override
			public int next() {
				return -1;
			}

			@Override
			public int back() {
				return -1;
			}
		},null,current_page,fl_image_width,fl_image_height
				);
	}

	private void setPenCommand(int pen_type,int color){
		// Each tool creates the draw area first, then sets action, stroke width and colour:
		// erasers 30 or 10 with no colour, pencils 4, highlighters 14. Unknown codes, or a null
		// frame layout, change nothing.
		if(myImageViewFrameLayout!=null)
		switch( pen_type ){
		case BIG_ERASER:
		case SMALL_ERASER:
			myImageViewFrameLayout.createDrawArea();
			myImageViewFrameLayout.Paint_StrokeWidth( pen_type==BIG_ERASER? 30:10 );
			myImageViewFrameLayout.action = ACTION.ACT_PAINT_ERASE;
			break;
		case RED_PENCIL:
		case BLUE_PENCIL:
		case BLACK_PENCIL:
			myImageViewFrameLayout.createDrawArea();
			myImageViewFrameLayout.action = ACTION.ACT_PAINT_PEN;
			myImageViewFrameLayout.Paint_StrokeWidth(4);
			myImageViewFrameLayout.Paint_LineColor(color);
			break;
		case YELLOW_HIGHLIGHTER:
		case GREEN_HIGHLIGHTER:
		case BLUE_HIGHLIGHTER:
			myImageViewFrameLayout.createDrawArea();
			myImageViewFrameLayout.action = ACTION.ACT_PAINT_LIGHTER;
			myImageViewFrameLayout.Paint_StrokeWidth(14);
			myImageViewFrameLayout.Paint_LineColor(color);
			break;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean ret;
		// Back asks before leaving; confirming returns isExiting true to the caller and finishes.
		if(keyCode==KeyEvent.KEYCODE_BACK){			
			Unity.createAlertDialog(context, getString(R.string.EXIT),getString(R.string.CHECK_EXIT),
					"", getString(R.string.OK),getString(R.string.CANCEL), null, new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Intent intent = new Intent();
					intent.putExtra("isExiting", true);
					setResult(RESULT_OK,intent);
					finish();
				}
			}, new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			ret = true;
		}
		else {
			// Home restores the saved preferences, finishes and ends the whole process with
			// System.exit(0).
			if(keyCode == KeyEvent.KEYCODE_HOME) 
			{
				my.restorePref(this);
				finish();
				System.exit(0);
			}
			ret=super.onKeyDown(keyCode, msg);
		}

		return ret;	
	}

	private void showProgressBar(boolean isLoading){

	}

	/**
	 * Starts the Box OAuth authentication flow.
	 */
	private void startBoxAuthentication(){
			if(isDebug) Log.e(TAG, "start authentication");
			Intent intent = OAuthActivity.createOAuthActivityIntent(this, BOX_CLIENT_ID, 
					BOX_CLIENT_SECRET, false, ""); 
			// The OAuth result arrives in onActivityResult as BOX_AUTH_REQUEST and continues in
			// onBoxAuthenticated.
			startActivityForResult(intent,BOX_AUTH_REQUEST);
	}
	/**
	 * Lets the user pick the Box folder to upload into.
	 */
	private void doBoxUpload(){
		try{
			// The picker starts at folder id "0", the account's root folder in Box; its pick
			// returns as BOX_UPLOAD_REQUEST. If the stored auth data fails fatally, the error is
			// printed and no picker opens.
			String startingFolderId = "0";
			Intent intent = FolderPickerActivity.getLaunchIntent(this, startingFolderId, 
					((BoxAndroidOAuthData) my.mBoxAndroidClient.getAuthData()), BOX_CLIENT_ID, BOX_CLIENT_SECRET); 
			startActivityForResult(intent, BOX_UPLOAD_REQUEST);
		}catch(AuthFatalFailureException e){
			e.printStackTrace();
		}
	}

	private void onBoxAuthenticated(int resultCode, Intent data){
		if(Activity.RESULT_OK == resultCode){
			// Builds a new client from the OAuth data in the result and keeps it in
			// my.mBoxAndroidClient, so later shares skip login while it stays authenticated.
			BoxAndroidOAuthData oauth = data.getParcelableExtra("boxAndroidClient_oauth");
			my.mBoxAndroidClient = new BoxAndroidClient(BOX_CLIENT_ID, BOX_CLIENT_SECRET, null, null);
			my.mBoxAndroidClient.authenticate(oauth);
			if(my.mBoxAndroidClient == null){
				if(isDebug) Log.e(TAG, "Box client authenticate failed.");
				return;
			}

			if(isDebug) Log.e(TAG,"doupload");
			doBoxUpload();
		}
	}

	private void onBoxFolderSelected(int resultCode, Intent data){
		if(Activity.RESULT_OK == resultCode){

			// The picked folder is final so the background task can read it.
			final BoxAndroidFolder folder = data.getParcelableExtra("extraBoxAndroidFile");
			AsyncTask<ObjectUtils.Null, Integer, ObjectUtils.Null> mBoxTask = new AsyncTask<ObjectUtils.Null, Integer, ObjectUtils.Null>(){

				@Override
				protected void onPostExecute(ObjectUtils.Null result){					
					super.onPostExecute(result);
					if(isDebug) Log.e(TAG,"upload done");
					// onPostExecute runs on the main thread after doInBackground returns, and the
					// copy is deleted whether or not the upload threw, since doInBackground
					// catches every exception.
					File imageFile = new File(mBoxPath);
					imageFile.delete();
				}

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected ObjectUtils.Null doInBackground(ObjectUtils.Null... params) {
					// Runs off the main thread, so the network upload does not block the UI; it
					// uploads the timestamped copy into the picked folder under the copy's own
					// name.
					try{
						if(isDebug) Log.e(TAG,"doUpload in background");
						File imageFile = new File(mBoxPath);
						BoxFile boxFile = my.mBoxAndroidClient.getFilesManager().uploadFile(
								BoxFileUploadRequestObject.uploadFileRequestObject(
										folder.getId(), imageFile.getName(),imageFile,my.mBoxAndroidClient.getJSONParser()));
						if(isDebug) Log.e(TAG,"box file type: "+boxFile.getType().toString());
					} catch(Exception e){
					}
					return null;
				}

			};
			mBoxTask.execute();	
		}
	}
	@Override
	void myStart() {
	}

	@Override
	void myRestart() {
	}

	@Override
	void myResume() {
	}

	@Override
	void myPause() {
	}

	@Override
	void myStop() {
		// Closes the loading dialog when the activity stops, so it does not stay attached to a
		// hidden window.
		if(loadingDialog!=null&&loadingDialog.isShowing())
			loadingDialog.dismiss();
	}

	@Override
	void myDestroy() {
		// Image temp copies are removed except when the screen came from SCAN; the message is
		// posted, so it runs after this method returns.
		if(!isPdfMode && my.now_act!=MyData.SCAN)
			handler.sendEmptyMessage(DELETE_TEMP_FILE);
		if(myDrawView!=null){
			fl_image.removeView(myDrawView);
			myDrawView.resetColorBalls();
			myDrawView = null;
		}	
		// The bitmap is recycled here; nothing in this class reads mBitmap after destroy.
		if(mBitmap!=null) {
			Unity.recycleBitmap(mBitmap);
		}
		if(pdfPasswordDialog!=null) {
			pdfPasswordDialog.dismiss();
			pdfPasswordDialog = null;
		}
		if(popupDialog!=null){
			popupDialog.dismiss();
			popupDialog = null;
		}
		if(progressDialog!=null){
			progressDialog.dismiss();
			progressDialog=null;
		}
		if(loadingDialog!=null){
			loadingDialog.dismiss();
			loadingDialog  = null;
		}

		// Emptied and released so no queued crop outlives the screen.
		if(chopList!=null){
			chopList.clear();
			chopList=null;
		}
	}

	private Bitmap getBitmapFromFile(String path){
		// Decodes in two passes: the first reads only bounds so computeSampleSize can choose a
		// power-of-two reduction against ui.screenWxH, the second decodes for real. RGB_565 uses 2
		// bytes per pixel instead of 4. Returns null if every attempt fails.
		Bitmap bm = null;
		File file = new File(path);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);

		opts.inSampleSize =  Velbetor_UI.computeSampleSize(opts,-1, ui.screenWxH);
		opts.inDither=false;
		opts.inPurgeable = false;
		opts.inInputShareable = true;
		opts.inJustDecodeBounds = false;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		// inNativeAlloc is set through reflection so the code runs on platforms without that
		// field; any reflection failure is ignored and decoding goes on.
		try {
			Field f = BitmapFactory.Options.class.getField("inNativeAlloc");
			f.setBoolean(opts, true);
		} catch (IllegalArgumentException e) {
		} catch (SecurityException e) {
		} catch (IllegalAccessException e) {
		} catch (NoSuchFieldException e) {
		}

		// Up to three decodes, sleeping 100 ms after each null result or OutOfMemoryError, so a
		// total failure waits 300 ms.
		for(int retry = 3; retry > 0; retry--){
			try {
				bm = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
			}catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			if(bm==null) SystemClock.sleep(100);
			else break;

		}

		WeakReference<Bitmap> wb = new WeakReference<Bitmap>(bm);

		return wb.get();
	}

	/********************************************************************
	 * List Adapter
	 *******************************************************************/
	private class MyOptionsListAdapter extends MyBaseAdapter {
		/**
		 * Rows come from R.array.drawing_options; their order must match SAVE_DRAWING and
		 * CLEAR_DRAWING.
		 */
		private String[] list;

		public MyOptionsListAdapter(Context context) {
			super(context, R.layout.main, R.id.mainlayout);
			list = context.getResources().getStringArray(R.array.drawing_options).clone();
		}

		@Override
		public int getCount() {

			return list.length;
		}

		@Override
		public void myView_create(ViewHolder holder, int position) {
			holder.v = new View[2];
			holder.v[0] = ui.createFrameLayout(holder.main, 0, 400, 65, Gravity.CENTER, 0, 10, 0,0);
			final FrameLayout fl_main = (FrameLayout) holder.v[0];
			fl_main.setBackgroundDrawable(draw_option_btn1);
			// Returns false so the ListView still sees the touch and fires onItemClick, which
			// resets the background this sets.
			fl_main.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						fl_main.setBackgroundDrawable(draw_option_btn2);
						break;
					}
					return false;
				}
			});
			holder.v[1] = ui.createTextView((FrameLayout)holder.v[0], 0, "", 30,  
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Color.BLACK, 
					3, Gravity.CENTER, 0, 0, 0, 3);
		}

		@Override
		public void myView_setting(ViewHolder holder, int position) {
			TextView tv_name = (TextView) holder.v[1];

			if(position<list.length){
				tv_name.setText(list[position]);
			}
		}
	}
	
	private class MyListAdapter extends MyBaseAdapter {
		/**
		 * Rows come from R.array.file_actions; getCount drops the last entry in PDF mode, and row
		 * positions are the open_type codes.
		 */
		private String[] list;

		public MyListAdapter(Context context) {
			super(context, R.layout.main, R.id.mainlayout);
			list = context.getResources().getStringArray(R.array.file_actions).clone();
			if(isDebug) Log.e(TAG,"is pdf: "+isPdfMode);
		}

		@Override
		public int getCount() {
			return isPdfMode?(list.length-1):list.length;
		}

		@Override
		public void myView_create(ViewHolder holder, int position) {
			holder.v = new View[2];
			holder.v[0] = ui.createFrameLayout(holder.main, 0, 400, 65, Gravity.CENTER, 0, 10, 0,0);
			final FrameLayout fl_main = (FrameLayout) holder.v[0];
			fl_main.setBackgroundDrawable(draw_option_btn1);
			fl_main.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						fl_main.setBackgroundDrawable(draw_option_btn2);
						break;
					}
					return false;
				}
			});
			// The text is a placeholder; myView_setting sets the real label and size.
			holder.v[1] = ui.createTextView((FrameLayout)holder.v[0], 0, getString(R.string.SELECT_ALL), 24,  
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Color.BLACK, 
					3, Gravity.CENTER, 0, 0, 0, 3);
		}

		@Override
		public void myView_setting(ViewHolder holder, int position) {
			TextView tv_name = (TextView) holder.v[1];

			if(position<list.length){
				String title = list[position];
				if(isDebug) Log.e(TAG, "title lenght: "+title.length());
				// Longer labels get smaller text: over 35 characters 18, over 25 characters 19,
				// over 15 characters 20, each times ui.scaleFont; e.g. a 30-character label gets
				// 19. Shorter labels keep the 24 set at creation.
				if(title.length()>35)
					tv_name.setTextSize(18*ui.scaleFont);
				else if(title.length()>25)
						tv_name.setTextSize(19*ui.scaleFont);
				else if(title.length()>15)
					tv_name.setTextSize(20*ui.scaleFont);
				tv_name.setText(list[position]);
			}
		}
	}
	
	private class MyGridAdapter extends MyBaseAdapter{

		/**
		 * Labels come from R.array.share_actions; draw_icons is filled at the share codes 0 to 5,
		 * so the array needs at least six entries.
		 */
		private String[] list; 
		private Drawable[] draw_icons;
		public MyGridAdapter(Context context) {
			super(context, R.layout.main, R.id.mainlayout);
			list = context.getResources().getStringArray(R.array.share_actions);
			draw_icons = new Drawable[list.length];
			draw_icons[BOX] = ui.readBitmapDrawableForWR(R.drawable.icon_box);
			draw_icons[DROPBOX] = ui.readBitmapDrawableForWR(R.drawable.icon_dropbox);
			draw_icons[SKYDRIVE] = ui.readBitmapDrawableForWR(R.drawable.icon_skydrive);
			draw_icons[GOOGLEDRIVE] = ui.readBitmapDrawableForWR(R.drawable.icon_googledrive);
			draw_icons[FACEBOOK] = ui.readBitmapDrawableForWR(R.drawable.icon_fb);
			draw_icons[EVERNOTE] = ui.readBitmapDrawableForWR(R.drawable.icon_evernote);
		}

		@Override
		public int getCount() {
			// PDF mode shows one fewer cell; together with the shift in myView_setting, entry 0 is
			// the one hidden.
			return isPdfMode?(list.length-1):list.length;
		}

		@Override
		public void myView_create(ViewHolder holder, int position) {
			holder.v = new View[3];
			holder.v[0] = ui.createLinearLayout(holder.main, 0, true, 150, 150, Gravity.CENTER, 0, 10, 0,0);
			holder.v[1] = ui.createImageView((LinearLayout)holder.v[0], 0, R.drawable.icon_fb, 0, 0,0,0, 
					Gravity.CENTER, 0,0,0,0,null);
			holder.v[2] = ui.createTextView((LinearLayout)holder.v[0], 0, "", 24,  
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Color.BLACK, 
					3, Gravity.CENTER, 0, 5, 0, 0);
			((TextView)holder.v[2]).setTypeface(my.font_face);
					
		}

		@Override
		public void myView_setting(ViewHolder holder, int position) {
			ImageView iv_thumb = (ImageView) holder.v[1];
			TextView tv_name = (TextView) holder.v[2];
			
			
			if(position<list.length){
				// Same shift as in createShareDialog: in PDF mode cell 0 shows entry 1, so the
				// icon and label match the share_type the click will post.
				int type = position + (isPdfMode?1:0);
				iv_thumb.setBackgroundDrawable(draw_icons[type]);
				tv_name.setText(list[type]);
			}
		}
		
	}
}
