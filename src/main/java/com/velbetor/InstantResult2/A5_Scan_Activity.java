/*
 * Runs a scan screen that pulls a stream of JPEG frames from a scanner over TCP, shows each frame
 * as it arrives and lets the user save or edit the stitched result. A press on the start button
 * posts START_SCAN to the handler, which starts a reader thread that cuts the socket stream into
 * frames and queues them in imageByteArrayQueue. ScaleImageThread strips each frame's header,
 * keeps the JPEG bytes in scanImageQueue and queues a screen-width copy for SetImageThread, which
 * adds it to the scroll view on the UI thread. Save and Edit run AsyncCachingDataTask, which
 * stacks all kept frames into one JPEG file and then opens the folder picker or the editor.
 */
package com.velbetor.InstantResult2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.primitives.Bytes;
import com.velbetor.InstantResult2.tools.TestThread;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import velbetor.lib.Velbetor_UI;
import velbetor.lib.Unity;

public class A5_Scan_Activity extends KeyEventActivity {
	private boolean isDebug = false;
	/**
	 * When true, the start of each scan makes a dated folder under TEST_DIR_PATH, and every
	 * decoded or failed frame is also written there as a numbered file.
	 */
	private boolean isTesting = false;
	/**
	 * Handler message code; SHOW_SOCKET_FAIL, START_SCAN and STOP_SCAN share one switch, so their
	 * values must stay distinct.
	 */
	private	static		final		int				SHOW_SOCKET_FAIL	= 2;
	private				final		String			JPEG_TAG = "[JpegFrame]";
	/**
	 * Short form of JPEG_TAG that cuts the raw socket stream into frames; being a prefix of it, it
	 * also matches the full header.
	 */
	private				final		String			SIMPLE_JPEG_TAG = "[Jpeg";
	/**
	 * Values for drawing_option, set by the Save and Edit buttons and read by
	 * AsyncCachingDataTask; EDIT_DRAWING is also the request code for the editor activity.
	 */
	private				final		int				SAVE_DRAWING		= 0;
	private				final		int				EDIT_DRAWING		= 2;
	private				final		int				START_SCAN			= 1;
	private				final		int				STOP_SCAN			= 0;
	private 			final 		int 			SERVER_PORT = 2500;
	private 			final 		String 			TAG = "A5";
	private				final		int				SOCKET_TIMEOUT = 300000; // 5 mins
	private				final		int				CONNECT_TIMEOUT = 5000; // 5 secs
	/**
	 * Size of the stitched image: the width comes from the first decoded frame and the height is
	 * summed over decoded frames by ScaleImageThread. Both are zeroed at each scan start and size
	 * the canvas in AsyncCachingDataTask.
	 */
	private				int				totalWidth;
	private				int				totalHeight;
	/**
	 * Byte count of the frame the reader thread is gathering; checkJpegFrame also zeroes it, and
	 * it is read only in logs.
	 */
	private				int				totalSize;
	/**
	 * Size parsed from a frame header by checkJpegFrame; read only in logs.
	 */
	private				int				frameSize;
	private				Bitmap			scaledBitmap;
	/**
	 * Raw frames, header included, cut from the socket by the reader thread and consumed
	 * head-first by ScaleImageThread; the synchronized wrapper is there because both threads touch
	 * it.
	 */
	private				List <byte[]>	imageByteArrayQueue;
	/**
	 * Header-stripped JPEG bytes of every accepted frame, in arrival order; the caching task
	 * decodes and stacks these, and a non-empty list is what brings up the top bar after a stop.
	 */
	private				ArrayList <byte[]>	scanImageQueue;
	/**
	 * Weak references to screen-width bitmaps waiting for SetImageThread; a reference the
	 * collector has cleared reaches the UI as null.
	 */
	private				List <WeakReference<Bitmap>> scaledBitmapQueue;
	private				LinearLayout	ll_image;
	private				Drawable		draw_btn_unclick;
	private				Drawable		draw_btn_click;
	private				Drawable		draw_top_btn1;
	private				Drawable		draw_top_btn2;
	private				Matrix			matrix;
	private				FrameLayout		fl_start;
	private				FrameLayout		fl_progress;
	private				FrameLayout		fl_save;
	private				FrameLayout		fl_edit;
	private				FrameLayout		fl_btn;
	private				FrameLayout		fl_top_bar;
	private				FrameLayout		fl_back;
	/**
	 * True from startScan until stopScanning; the reader thread checks it to tell a user stop from
	 * a failure and to decide whether to stop the scan itself when the stream ends.
	 */
	private				boolean			isScanning;
	private 			Socket 			socket;
	private				Thread			mThread;
	private				ScrollView		mScrollView;
	private				TextView		tv_progress;	
	private     		TextView		tv_start;
	private				BitmapFactory.Options		opts;
	private				ByteArrayOutputStream		baOutputStream;
	private				File			originTempImage;
	private				File			scanTempImage;
	private				ProgressDialog	progressDialog;
	/**
	 * Set only when the stitched JPEG was fully written; while true, Save and Edit reuse
	 * scanTempImage instead of stitching again. startScan clears it.
	 */
	private				boolean			isCached;
	private				AsyncCachingDataTask cachingDataTask;
	private				boolean			isReceiving;
	private				SetImageThread 	setImageThread;
	private				ScaleImageThread scaleImageThread;
	/**
	 * Static flag set by startScan and cleared once an Edit that did the stitching has copied the
	 * result to originTempImage.
	 */
	public  	static 	boolean			isFirstEditing;
	/**
	 * SAVE_DRAWING or EDIT_DRAWING for the last button pressed; it starts at -1, which neither
	 * onPostExecute branch handles.
	 */
	private				int				drawing_option;
	private				String 			TEST_DIR_PATH;
	private				File			TEST_DIR;
	private				TestThread		testThread;

	/* for check main socket continuous coming frames */
	private 			Handler 		handler = new Handler() {
		private boolean isJpegFrame = false;// for checking jpeg header or continue receiving frames
		@Override
		public void handleMessage(Message msg) {
			// With no looper given, the handler uses the looper of the thread that builds this
			// object, so each case runs there, while the reader thread below runs on its own
			// thread.
			switch(msg.what) {
				case START_SCAN:
					disableChangeView(true);
					// START_SCAN is ignored while a reader thread exists; STOP_SCAN clears mThread
					// so the next press can start a fresh one.
					if (mThread == null) {
						/* handler response to NetworkThread to wait for receiving images */
						mThread = new Thread() {
							// Counts frames split off after the first; used only in logs.
							private int count = 0;//for counting round
							@Override
							public void run() {
								try {
									// isJpegFrame belongs to the handler and outlives each reader
									// thread, so it is reset here so that the first marker of the
									// new scan opens a fresh frame.
									isJpegFrame = false;
									//initial size
									totalWidth  = 0;
									totalHeight = 0;
									//delete Queue
									scanImageQueue.clear();		// for receiving images(source of scanTempImage)
									imageByteArrayQueue.clear();// for byte arrays of sub Image
									scaledBitmapQueue.clear();	// for scaled bitmaps of sub Image
									baOutputStream.reset();		// for temp input stream clean
									// Removing views must happen on the UI thread, so it is posted
									// rather than done on this thread.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ll_image.removeAllViews();
										}
									});

									socket = new Socket();
									// connect waits at most CONNECT_TIMEOUT, 5 s. After that, a
									// read blocked longer than SOCKET_TIMEOUT throws
									// SocketTimeoutException, an IOException, which the catch
									// below turns into SHOW_SOCKET_FAIL while still scanning.
									socket.connect(new InetSocketAddress(my.getServerIP(), SERVER_PORT), CONNECT_TIMEOUT);
									socket.setKeepAlive(true);
									socket.setSoTimeout(SOCKET_TIMEOUT);
									
									if (socket != null && socket.isConnected()) {
										// The label change goes through the handler so it runs on
										// the handler's thread and not on this one.
										handler.post(new Runnable() {
											@Override
											public void run() {
												tv_progress.setText(R.string.SCANNING);
											}
										});
										// Each read lands at buffer offset keep, after the bytes
										// carried over from the previous read.
										BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
										byte[] buffer = new byte[1024];
										int len;
										int index;
										// Number of tail bytes carried to the next read: at most
										// 4, one less than the marker's length.
										int keep = 0;
										if (isDebug) Log.e(TAG,"scanning");
										// The stream is split into frames on the "[Jpeg" marker.
										// Each frame runs from one marker up to the next, so it
										// keeps its text header, which ScaleImageThread strips
										// later. The last bytes of a read without a marker are kept
										// at the head of the next read, so a marker split across
										// two reads is still found.
										while ((len = bis.read(buffer, keep, buffer.length - keep)) != -1) {
											// Counting the carried bytes makes len the number of
											// valid bytes from the buffer start; for example, keep
											// 4 and a read of 1020 give len 1024.
											len += keep;
											index = Bytes.indexOf(buffer, SIMPLE_JPEG_TAG.getBytes());
											// With no marker, up to 4 trailing bytes are held
											// back: len 1024 gives keep 4, so 1020 bytes are
											// written now and the last 4 move to the buffer head.
											// When a marker is found, nothing is carried.
											keep = index < 0 ? Math.min(len, SIMPLE_JPEG_TAG.length() - 1) : 0;
											// First marker of the scan: the whole read, including
											// any bytes before the marker, opens the first frame,
											// and the worker threads are started if they are not
											// running.
											if (!isJpegFrame && index >= 0) {// receiving is not on going and index of jpeg found.
												if (isTesting) {	// To create directory under DCIM
													if(isDebug)Log.e(TAG,"DCIM path: " + TEST_DIR_PATH);
													// Folder named by the current time; if it already
													// exists, its writable files are removed first.
													TEST_DIR = new File(TEST_DIR_PATH, dateToString(new Date(), "yyyy_MM_dd_HH_mm_ss"));
													if (TEST_DIR.isDirectory()) {
														for (File okFile : TEST_DIR.listFiles()) {
															if (okFile.canWrite())
																okFile.delete();
														}
													} else
														TEST_DIR.mkdir();
												}
												if(isDebug)Log.e(TAG,count + " header: " + new String(buffer, 0, 18));
												baOutputStream.reset();	//reset input stream
												baOutputStream.write(buffer, 0, len);
												/* Set checker for starting receiving*/
												isReceiving   = true;
												isJpegFrame	  = true;
												/* Initial temp image size*/
												totalSize	  = 0;	
												totalSize	 += len;
												/* Scanng Thread is executed. And waiting for receiving other frame */
												if(isDebug)Log.e(TAG,"1 Free memory: " + Runtime.getRuntime().freeMemory()/1024l);
												// STOP_SCAN nulls the scale thread, so each scan
												// starts a new one; SetImageThread is kept until
												// myDestroy.
												if (scaleImageThread == null) {
													scaleImageThread = new ScaleImageThread();
													scaleImageThread.start();
												} else {
													if(isDebug)Log.e(TAG,"scale Thread is Continuing: ");
												}
												if (setImageThread == null) {
													setImageThread = new SetImageThread();
													setImageThread.start();
												}
											} else if (isJpegFrame) { //means receiving other frame
												// A later marker closes the current frame: the bytes
												// before it finish that frame, which is queued, and
												// the bytes from the marker on open the next frame.
												if (index >= 0) {	  // means receiving other Frame.
													count++;
													// Index 0 means the previous frame ended exactly at
													// the last read's end, so nothing is appended to it.
													if(index > 0) {
														if(isDebug)Log.e(TAG,count + " index: " + index + " len: " + len);
														if (index + 18 < len) {
															if(isDebug)Log.e(TAG,count + " index: " + index + " header: " + new String(buffer,index, 18));
														} else {
															if (len > index) {
																if(isDebug)Log.e(TAG,count + " index: " + index + " header: " + new String(buffer, index, len - index));
															} else {
																if(isDebug)Log.d(TAG,count + " [index < len] index :" + index + " <  len: " + len + new String(buffer, index, 20));
																if(isDebug)Log.v(TAG,"content: " + new String(buffer, 0, buffer.length));
																len =  buffer.length;
															}
														}
														baOutputStream.write(buffer, 0, index);
													}
													if(isDebug)Log.e(TAG,count + " total frame size: " + baOutputStream.toByteArray().length);
													// toByteArray returns a separate array, so the reset
													// below leaves the queued frame intact.
													imageByteArrayQueue.add(baOutputStream.toByteArray());
													if(isDebug)Log.e(TAG,"len :" + len + " total size:" + totalSize + " stream size: " + baOutputStream.toByteArray().length);
													baOutputStream.reset();
													totalSize = 0;
													totalSize +=  (len-index);
													baOutputStream.write(buffer,index,len-index);														
												} else { 
													// Inside a frame with no marker in this read, all
													// but the held-back tail bytes belong to the current
													// frame.
													totalSize +=  len - keep;
													baOutputStream.write(buffer,0,len - keep);
												}
											} else {
												if(isDebug)Log.e(TAG,"no packets");
												// Bytes read before the first marker are not stored.
												isReceiving = false;
											}
											// Bytes.indexOf scans the whole 1024-byte buffer, not
											// just the first len bytes. Zeroing all but the kept
											// bytes stops a marker left from an earlier, longer read
											// from being matched again.
											System.arraycopy(buffer, len - keep, buffer, 0, keep);
											Arrays.fill(buffer, keep, buffer.length, (byte)0);
										}
										/* mean no packet sent back from server*/
										if(isDebug)Log.e(TAG,"close stream and socket");
										// At end of stream, the held-back tail bytes still belong
										// to the last frame, so they are appended before it is
										// queued.
										if (isJpegFrame)
											baOutputStream.write(buffer, 0, keep);
										// Queues the final frame, which has no following marker to
										// close it.
										if(baOutputStream.size() > 0) {
											synchronized (imageByteArrayQueue) {
												imageByteArrayQueue.add(baOutputStream.toByteArray());
											}
										}
										baOutputStream.flush();
										baOutputStream.close();
										bis.close();
										// Stopping ends the scale thread, so it first handles the
										// frames still queued, the last one included; each leaves
										// the queue only once it is handled.
										try {
											while (isScanning && scaleImageThread != null && imageByteArrayQueue.size() > 0)
												Thread.sleep(50L);
										} catch (InterruptedException e) {
										}

										// If neither the user nor a failure has stopped the scan
										// already, the end of the stream stops it, and the top bar
										// appears when frames were kept.
										if (isScanning)
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													stopScanning(true);//means is scanning but by the scanner's function.
												}
											});
									}
								} catch (SocketException e) {
									// stopScanning clears isScanning before STOP_SCAN closes the
									// socket. The exception raised by a user stop is therefore
									// only printed, while one raised mid-scan reports a connection
									// failure.
									if (isScanning && handler != null) {
										handler.sendEmptyMessage(SHOW_SOCKET_FAIL);
									} else 
										e.printStackTrace(); 
								} catch (UnknownHostException e) {
									if (isScanning && handler != null) {
										handler.sendEmptyMessage(SHOW_SOCKET_FAIL);
									} else 
										e.printStackTrace(); 
								} catch     (IOException e) {
									if (isScanning && handler != null) {
										handler.sendEmptyMessage(SHOW_SOCKET_FAIL);
									} else 
										e.printStackTrace(); 
								}
							}
						};
						mThread.start();
					} else {
						if(isDebug)Log.e(TAG,"mThread isn't null.");
					}
					break;
				// Stops the scan on the UI thread, offering the top bar if any frame was kept
				// before the failure.
				case SHOW_SOCKET_FAIL:
					/* if Receiving Fail, then stop sending action.*/
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							stopScanning(scanImageQueue.size() > 0);//means is scanning but by the scanner's function.
							showMyAlertDialog(true,getString(R.string.CONNECTION_FAILED_STR1),null);
						}
					});
					break;
				// Closing the socket makes a blocked read fail, ending the reader loop;
				// shutdownInput comes first when the socket is connected. The reader thread is
				// then interrupted and dropped.
				case STOP_SCAN: 
					if (socket != null) {
						try {
							if ( socket != null && socket.isConnected()) 
							socket.shutdownInput();
							socket.close();
							socket = null;
						} catch      (IOException e1) {
						}
					}
					if (mThread != null) {
						mThread.interrupt();
						mThread = null;
					}
					// terminate only clears the loop flag, so the scale thread ends after the pass
					// it is in.
					if (scaleImageThread != null) {
						scaleImageThread.terminate();
						scaleImageThread = null;
					}
					disableChangeView(false);
					break;
			}
		}
	};

	/**
	 * Finds the JPEG header in a frame's leading text and returns the offset of the image data
	 * after it, or -1. For "[JpegFrame][12345]..." the text after JPEG_TAG is cut at the first "]"
	 * to "[12345]", 7 chars, so frameSize is 12345 and the result is 0 + 11 + 7 = 18. With no "]",
	 * the cut text is empty and -1 is returned, as it is when the number does not parse.
	 */
	private int checkJpegFrame(String content) {
		int	start_offset = -1;
		totalSize = 0;
		frameSize = 0;
		//to find out Jpeg frame if it have the incoming images.
		if (content.contains(JPEG_TAG)) {
			int index = content.indexOf(JPEG_TAG);
			int len = JPEG_TAG.length();
			String offset_content = content.substring(index + len);
			int encode_pos = offset_content.indexOf("]");
			offset_content = offset_content.substring(0, encode_pos + 1);
			if (offset_content.length() > 1) {
				// 1. parse the frame size between the brackets.
				try {
					frameSize = Integer.parseInt(offset_content.substring(1,offset_content.length() - 1));
				} catch (NumberFormatException e) {
					frameSize = 0;
					return -1;
				}
				// 2. image data starts right after the size field.
				if(isDebug){
					Log.e(TAG, "frame size:" + frameSize + " frameSizeOffset: " + (index + len));
				}
				start_offset = index + len + offset_content.length();
			}
		}
		return start_offset;
	}

	/**
	 * Uses the default locale; it names the test folder.
	 */
	private String dateToString(Date date, String format) {
	    SimpleDateFormat df = new SimpleDateFormat(format);
	    return (df.format(date));
	}

	/**
	 * Sets up the shared queues, temp files and decode options; myCreateView calls it first
	 * because the touch handlers and threads read these fields.
	 */
	private void init() {
		draw_btn_unclick		= ui.readBitmapDrawableForWR(R.drawable.btn_bg);
		draw_btn_click			= ui.readBitmapDrawableForWR(R.drawable.btn_bg2);
		draw_top_btn1			= ui.readBitmapDrawableForWR(R.drawable.top_btn_bg1);
		draw_top_btn2			= ui.readBitmapDrawableForWR(R.drawable.top_btn_bg2);
		isScanning				= false;
		isReceiving				= false;
		imageByteArrayQueue 	= Collections.synchronizedList(new ArrayList<byte[]>());
		scanImageQueue      	= new ArrayList<byte[]>();
		scaledBitmapQueue		= Collections.synchronizedList(new ArrayList<WeakReference<Bitmap>>());
		matrix					= new Matrix();
		scanTempImage			= new File(my.TEMP_PATH,"scanTempImage.jpg");
		originTempImage			= new File(my.TEMP_PATH,"scanOriginImage.jpg");
		// This first task is replaced by runCachingDataTask before any run.
		cachingDataTask			= new AsyncCachingDataTask();
		drawing_option			= -1;
		isCached				= false;
		opts					= new BitmapFactory.Options();
		opts.inPurgeable		= true; // let decoded pixels be purged when memory is low
		baOutputStream			= new ByteArrayOutputStream();
		if(isDebug) Log.e(TAG,"total: " + my.getTotalRAM());
		/* For testing mode to create new folder under /DCIM */
		TEST_DIR_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
		File dcim_dir = new File(TEST_DIR_PATH);
		// Prefers an existing 100ANDRO folder under DCIM, creating DCIM if it is absent, then uses
		// or creates InstantResultWifi2 beneath the chosen folder; TEST_DIR_PATH ends up as that
		// folder.
		if (dcim_dir.isDirectory()) {
			File andro_dir = new File(TEST_DIR_PATH, "100ANDRO");
			if(isDebug)Log.e(TAG,"andro dir: " + andro_dir.getAbsolutePath());
			if (andro_dir.isDirectory()) {
				TEST_DIR_PATH = andro_dir.getAbsolutePath();
			}
		} else {
			dcim_dir.mkdir();
		}
		File test_dir = new File(TEST_DIR_PATH, "InstantResultWifi2");
		if (!test_dir.isDirectory()) {
			test_dir.mkdir();
		}
		TEST_DIR_PATH = test_dir.getAbsolutePath();
	}

	/**
	 * Builds the screen: a black scroll view holding the frame list, a hidden top bar with Back,
	 * Save and Edit, a hidden progress label, the start button bar and the caching dialog.
	 */
	@Override
	void myCreateView() {
		init();
		// draw background
		main.setBackgroundColor(0xff000000);
		// create scroll view
		mScrollView = ui.createScrollView(main,0,LinearLayout.LayoutParams.FILL_PARENT, 850, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
		// The scroll view starts 850 high with no top offset; stopScanning and goToBack switch it
		// between this layout and a 760-high one under the top bar.
		mScrollView.setBackgroundColor(0xff000000);
		ll_image = ui.createLinearLayout(mScrollView,0,true, LinearLayout.LayoutParams.FILL_PARENT, 850, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0);
		//create top bar
		BitmapFactory.Options opts_top = ui.getImageWH(R.drawable.top_bar_bg, false);
		fl_top_bar = ui.createFrameLayout(main, 0, opts_top.outWidth, opts_top.outHeight, Gravity.TOP, 0, 0, 0, 0);
		
		fl_top_bar.setBackgroundDrawable(ui.readBitmapDrawableForWR(R.drawable.bg));
		// Hidden until a scan stops with frames kept.
		fl_top_bar.setVisibility(View.GONE);
		FrameLayout fl_top_btn = ui.createFrameLayout(fl_top_bar, R.drawable.top_bar_bg, 0, 0,Gravity.TOP, 0, 0, 0, 0);

		//back
		fl_back = ui.createFrameLayout(fl_top_btn, R.drawable.top_btn_bg1,0,0,Gravity.LEFT | Gravity.CENTER_VERTICAL, 15, 0, 0, 0);
		// These buttons act on ACTION_DOWN; ACTION_UP only restores the background, and returning
		// true keeps the rest of the gesture.
		fl_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						fl_back.setBackgroundDrawable(draw_top_btn2);
						goToBack();
						break;
					case MotionEvent.ACTION_UP:
						fl_back.setBackgroundDrawable(draw_top_btn1);
						break;
				}
				return true;
			}
		});

		TextView tv_back = ui.createTextView(fl_back,0, getString(R.string.BACK),  26, -2, -2, 0xffffffff, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_back.setShadowLayer(1, 2, 2, 0xff000000);

		//save
		fl_save = ui.createFrameLayout(fl_top_btn,R.drawable.top_btn_bg1,0,0,Gravity.RIGHT | Gravity.CENTER_VERTICAL,0,0,150,0);
		fl_save.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						fl_save.setBackgroundDrawable(draw_top_btn2);
						drawing_option = SAVE_DRAWING;
						runCachingDataTask();
						break;
					case MotionEvent.ACTION_UP:
						fl_save.setBackgroundDrawable(draw_top_btn1);
						break;
				}
				return true;
			}
		});
		TextView tv_save = ui.createTextView(fl_save,0, getString(R.string.SAVE),  26, -2, -2, 0xffffffff, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_save.setShadowLayer(1, 2, 2, 0xff000000);
		//Edit
		fl_edit = ui.createFrameLayout(fl_top_btn,R.drawable.top_btn_bg1,0,0,Gravity.RIGHT | Gravity.CENTER_VERTICAL,0,0,15,0);
		fl_edit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						fl_edit.setBackgroundDrawable(draw_top_btn2);
						drawing_option = EDIT_DRAWING;
						runCachingDataTask();
						break;
					case MotionEvent.ACTION_UP:
						fl_edit.setBackgroundDrawable(draw_top_btn1);
						break;
				}
				return true;
			}
		});
		TextView tv_edit = ui.createTextView(fl_edit,0, getString(R.string.EDIT),  26, -2, -2, 0xffffffff, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_edit.setShadowLayer(1, 2, 2, 0xff000000);
		
		//create Text-Progress message
		fl_progress   = ui.createFrameLayout(main, 0, 180, 160, Gravity.CENTER, 0, 0, 0, 30);
		fl_progress.setVisibility(View.GONE);
		tv_progress = ui.createTextView(fl_progress, 0,getString(R.string.SYNCHRONIZING), 26, -2, -2,0xffffffff, Gravity.LEFT, Gravity.TOP | Gravity.CENTER_HORIZONTAL,0,0,0,0);
		tv_progress.setTypeface(my.font_face);
		//create Button
		fl_btn = ui.createFrameLayout(main, R.drawable.sub_bar_bg2, 0,0,Gravity.BOTTOM | Gravity.RIGHT,0,0,0,79);
		fl_start	  = ui.createFrameLayout(fl_btn, R.drawable.btn_bg, 140, 65, Gravity.CENTER, 10, 0, 0, 0);
		fl_start.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						fl_start.setBackgroundDrawable(draw_btn_click);
						// One button toggles. While scanning, it stops the scan; otherwise it
						// starts only when both connection checks pass and the remote DPI is LOW,
						// MIDDLE or HIGH, and any other DPI does nothing.
						if (isScanning) {
							stopScanning(true);//means is scanning, but to stop by hand.
						} else if (my != null && my.isConnected() && my.remoteInfo != null && my.remoteInfo.isConnected()) {
							switch(my.remoteInfo.getDPI()) {
								case MyData.LOW:
								case MyData.MIDDLE:
								case MyData.HIGH:
									startScan();
									break;
								default: 
								break;
							}
						} else {
							showMyAlertDialog(true,getString(R.string.CONNECTION_FAILED),null);
						}
						break;
					case MotionEvent.ACTION_UP:
						fl_start.setBackgroundDrawable(draw_btn_unclick);
						break;
				}
				return true;
			}
			
			// The flags are set before START_SCAN is sent: the reader thread reads isScanning when
			// it fails or ends, and isCached false forces the next Save or Edit to stitch the new
			// frames.
			private void startScan() {
				isFirstEditing = true;				
				isScanning			= true;
				isCached			= false;
				tv_start.setText(R.string.STOP);
				//send handler message to NetworkThread to connect and waiting for receiving
				handler.sendEmptyMessage(START_SCAN);
				//set text and visible for progress message.
				fl_progress.setVisibility(View.VISIBLE);
			}
		});
		tv_start = ui.createTextView(fl_start,0, getString(R.string.SCAN),  20, -2, -2, 0xffffffff, Gravity.LEFT, Gravity.CENTER, 0, 0, 0, 0);
		tv_start.setTypeface(my.font_face);
		//init dialog
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getText(R.string.CACHING_DATA));
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(true);
		progressDialog.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.loading_rotate));
		createBottom(main);
	}

	@Override
	void myChangeView(boolean landscape) {

	}

	/**
	 * Resets the scan UI and sends STOP_SCAN, clearing isScanning first so errors from the closing
	 * socket are not reported. With _isShowTopBar and at least one kept frame, it swaps the button
	 * bar for the top bar and moves the list down 85 and shortens it to 760.
	 */
	private void stopScanning(boolean _isShowTopBar) {
		isScanning = false;
		tv_start.setText(R.string.SCAN);
		tv_progress.setText(R.string.SYNCHRONIZING);
		fl_progress.setVisibility(View.GONE);
		if (handler != null)
			handler.sendEmptyMessage(STOP_SCAN);//connect to NetworkThread to stop receiving action 
		if (_isShowTopBar && scanImageQueue.size() > 0) {
			fl_btn.setVisibility(View.GONE);
			fl_top_bar.setVisibility(View.VISIBLE);
			set_object_width_height_gravity_position(mScrollView       , 0, -1, 760, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 85, 0, 0, null, 0);
			set_object_width_height_gravity_position(ll_image, 0, -1, 760, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0,  0, 0, 0, null, 0);
		}
	}
	
	/**
	 * Undoes the top-bar layout of stopScanning; the kept frames and the cached file stay, so the
	 * list is still shown.
	 */
	private void goToBack() {
		fl_btn.setVisibility(View.VISIBLE);
		fl_top_bar.setVisibility(View.GONE);
		set_object_width_height_gravity_position(mScrollView  ,0, -1, 850, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, null, 0);
		set_object_width_height_gravity_position(ll_image     ,0, -1, 850, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, null, 0);
	}
	
	/**
	 * Stitches the kept frames top to bottom into one bitmap, writes it to scanTempImage, then
	 * opens the folder picker or the editor on the UI thread. A new instance is made for each run.
	 */
	private class AsyncCachingDataTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			if (progressDialog != null) {
				progressDialog.show();
			}
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Stitching happens only when nothing is cached yet; otherwise an Edit press copies
			// the cached image over originTempImage.
			if (!isCached && scanTempImage != null && scanImageQueue != null){// no caching and temp image file is not null
				if (isDebug) Log.e(TAG, "caching data: " + Runtime.getRuntime().freeMemory()/1024);
				if (scanImageQueue.size() > 0)  {//at least one image received
					System.gc();
					long start2 = System.nanoTime();
					if (isDebug) Log.e(TAG,"scanImage size: " + scanImageQueue.size() + " totalWidth: " + totalWidth + " totalHeight: " +totalHeight);
					if (isDebug) Log.e(TAG, "1 Free memory: " + Runtime.getRuntime().freeMemory()/1024);
					if (isDebug) Log.e(TAG, "start caching: " + start2);
					// The canvas is totalWidth by totalHeight. ARGB_4444 takes two bytes per
					// pixel, so 1200 by 5000 needs about 12 MB.
					Bitmap combinedBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_4444);
					if (isDebug) Log.e(TAG, "create bitmap time: " + (System.nanoTime()-start2)/1e9);
					Canvas canvas = new Canvas(combinedBitmap);
					if (isDebug) Log.e(TAG, "2 Free memory: " + Runtime.getRuntime().freeMemory()/1024);
				     byte[] data = scanImageQueue.get(0);
				    if(data == null) {
				     Log.e(TAG, "data is NULL>>>");
				     handler.sendEmptyMessage(SHOW_SOCKET_FAIL);
				    } else {
				     // If the first frame does not decode, nothing is drawn or written and
				     // isCached stays false, so onPostExecute reports a failed save.
				     Bitmap b2 = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
				     int diff = 0;
					if (b2 != null) {
						long start3 = System.nanoTime();
						if (isDebug) Log.e(TAG, "start drawing time: " + start3);
						// diff is the y of the next frame: frames 400, 400 and 250 high are drawn
						// at 0, 400 and 800, filling the 1050 rows summed into totalHeight.
						canvas.drawBitmap(b2, 0, diff, null);
						diff += b2.getHeight();
						/* merge images into one image */
						for (int i = 1; i < scanImageQueue.size(); i++) {
					         data = scanImageQueue.get(i);
					         if(data == null) {
					        	 Log.e(TAG, "datai is NULL[[[" + i + "]]]");
					        	 handler.sendEmptyMessage(SHOW_SOCKET_FAIL);
					        	 return null;
					         }
				    		 // A later frame that fails to decode is skipped without moving diff.
				    		 b2 = BitmapFactory.decodeByteArray(data, 0, data.length,opts);
				    		 if (b2 != null) {
				    			 if (isDebug) Log.e(TAG, "image[" + i + "] width: " + b2.getWidth() + " height: " + b2.getHeight());
								 canvas.drawBitmap(b2, 0, diff, null);
								 diff += b2.getHeight();
								 if (isDebug) Log.e(TAG, "draw Free memory: " + Runtime.getRuntime().freeMemory()/1024);
				    		 }
						}
						double _total_times = (System.nanoTime()-start3)/1e9;
						if (isDebug) Log.e(TAG, "total draw time: " + _total_times);
						if (isDebug) Log.e(TAG, "write file");

						long start4 = System.nanoTime();
						if (isDebug) Log.e(TAG, "start writing time: " + start4);
						try {
							if (scanTempImage != null) {
								FileOutputStream fos = new FileOutputStream(scanTempImage);
								// Written as JPEG at quality 85; the canvas's 4444 pixels are
								// encoded from there. Only a complete write marks the scan cached.
								boolean written = combinedBitmap.compress(Bitmap.CompressFormat.JPEG,85, fos);
								fos.flush();
								fos.close();
								isCached = written;
								if (isDebug) Log.e(TAG, "write file done.");
								if (isDebug) Log.e(TAG, "total write time: " + (System.nanoTime()-start4)/1e9);
								long start5 = System.nanoTime();
								if (isDebug) Log.e(TAG, "start copying time: " + start5 + " drawing option: " + drawing_option);
								// An Edit that also did the stitching copies the result to
								// originTempImage here; once the image is cached, the branch below
								// makes the copy instead.
								if (isFirstEditing && drawing_option == EDIT_DRAWING && originTempImage != null	&& scanTempImage != null) {
									Unity.copyFile(scanTempImage, originTempImage);
									isFirstEditing = false;
								}
								if (isDebug) Log.e(TAG, "total copy time: " + (System.nanoTime()-start5)/1e9);
							}
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						} catch     (IOException e2) {
							e2.printStackTrace();
						} catch     (Exception e3) {
							e3.printStackTrace();
						} 
						// The stitched bitmap is recycled even when writing failed; isCached
						// stays false then, so the next press tries again.
						if (!combinedBitmap.isRecycled()) 
						combinedBitmap.recycle();
					}
				}
				}
			} else if (drawing_option == EDIT_DRAWING && originTempImage != null	&& scanTempImage != null) {
				// Already cached: an Edit press refreshes originTempImage from scanTempImage.
				try {
					Unity.copyFile(scanTempImage, originTempImage);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			return null;
		}
		/**
		 * Runs on the UI thread after doInBackground. If no file was cached, it reports a failed
		 * save; otherwise Save opens the folder picker with the file path and Edit opens the
		 * editor, whose result comes back to onActivityResult under EDIT_DRAWING.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (scanTempImage != null && !isCached) {
				showMyAlertDialog(true, getString(R.string.SAVE_FAILED), null);
			} else if (scanTempImage != null) {
				switch(drawing_option) {
				case SAVE_DRAWING:
					Intent intent = new Intent(A5_Scan_Activity.this, B2_Select_Folder_Activity.class);
					Bundle extras = new Bundle();
					extras.putStringArray("paths", new String[] {scanTempImage.getAbsolutePath()});
					extras.putBoolean("changeName", true);
					extras.putBoolean("isCoping", true);
					intent.putExtras(extras);
					A5_Scan_Activity.this.startActivity(intent);
					A5_Scan_Activity.this.activity.overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
					break;
				case EDIT_DRAWING:
					Intent i2 = new Intent(A5_Scan_Activity.this, B1_Edit_Image_Activity.class);
					Bundle b = new Bundle();
					b.putString("path", scanTempImage.getAbsolutePath());
					b.putBoolean("isCoping", true);
					i2.putExtras(b);
					startActivityForResult(i2, EDIT_DRAWING);
					A5_Scan_Activity.this.activity.overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
					break;
				}
			} 
		}
	}
	
	/**
	 * An AsyncTask can be executed only once, so each run gets a new instance after the old one is
	 * cancelled.
	 */
	private void createCachingDataTask() {
		closeCachingDataTask();
		cachingDataTask = new AsyncCachingDataTask();
	}
	
	private void runCachingDataTask() {
		createCachingDataTask();
		cachingDataTask.execute((Void) null);
	}
	
	/**
	 * cancel(true) may interrupt a running doInBackground; the reference is dropped only when the
	 * task reports itself cancelled.
	 */
	public void closeCachingDataTask() {
		if (cachingDataTask != null) {
			cachingDataTask.cancel(true);
			if (cachingDataTask.isCancelled()) {
				cachingDataTask = null;
			}
		}
	}
	
	/**
	 * Decodes a file as RGB_565 at a sample size fitted to the screen, with a first pass that
	 * reads only the bounds for computeSampleSize. Up to three full decodes are tried, and each
	 * failure, an OutOfMemoryError included, is followed by a 100 ms pause; the result is null if
	 * all three fail.
	 */
	private Bitmap getBitmapFromFile(File file) {
		Bitmap _bitmap = null;
		BitmapFactory.Options _opts = new BitmapFactory.Options();
		_opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(),_opts);
		_opts.inSampleSize       = Velbetor_UI.computeSampleSize(_opts, -1, ui.screenWxH);
		_opts.inDither 			 = false;
		_opts.inPurgeable 		 = false;
		_opts.inInputShareable 	 = true;
		_opts.inJustDecodeBounds = false;// to decode bitmap
		_opts.inPreferredConfig  = Bitmap.Config.RGB_565;
		try {
			// hidden field, only present on some platform versions
			BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(_opts, true);
		} catch (IllegalArgumentException | SecurityException
				| IllegalAccessException | NoSuchFieldException e) {}
		int times = 3;
		while (times > 0 && _bitmap == null) {
			try {
				_bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), _opts);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			times--;
			if (_bitmap == null)
				SystemClock.sleep(100);
		}
		// The weak reference is read at once, so this returns the same bitmap as _bitmap.
		return (new WeakReference<Bitmap>(_bitmap)).get();
	}
	
	/**
	 * Handles only the editor's result, with RESULT_OK. isExiting closes the parent activity;
	 * isDeleting clears the list and deletes the file at image_path. Otherwise the list is
	 * replaced by one full-width view of originTempImage, which is then copied over scanTempImage
	 * so the next Save or Edit uses it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String path = data == null ? null : data.getStringExtra("image_path");
		switch(requestCode) {
		case EDIT_DRAWING:
			if (resultCode == RESULT_OK) {
				if (data.getBooleanExtra("isExiting", false)) {
					activity.finish();// close parent Activity
					exit();
				} else if (path != null) {
					if (data.getBooleanExtra("isDeleting", false)) {
						imageByteArrayQueue.clear();// for byte arrays of sub Image
						ll_image.removeAllViews();
						new File(path).delete();
					} else if (originTempImage != null && imageByteArrayQueue != null) {
						if (isDebug) Log.e(TAG,"path: " + path);
					    imageByteArrayQueue.clear();// for byte arrays of sub Image
						ll_image.removeAllViews();
					    Bitmap scaledTmpBitmap = getBitmapFromFile(originTempImage);
						if 	  (scaledTmpBitmap != null) {
							ImageView iv_image = ui.createImageView(ll_image, 0, 0,0,0,0, 0, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, null);
						  	// The height keeps the aspect ratio at screen width: a 1440 by 2000
						  	// bitmap on a 720-wide screen gives scale 0.5 and height 1000.
						  	float scale = (float)(ui.screenWidth)/scaledTmpBitmap.getWidth();
							LinearLayout.LayoutParams params_image = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)(scaledTmpBitmap.getHeight() * scale));
							params_image.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
							iv_image.setLayoutParams(params_image);
							iv_image.setBackgroundDrawable(new BitmapDrawable(scaledTmpBitmap));
						  	try {
								Unity.copyFile(originTempImage, scanTempImage);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			break;
		}
	}
	
	@Override
	void myStart() {
		
	}

	@Override
	void myRestart() {
		
	}

	/**
	 * When coming from the home screen, marks this screen as current and updates the tab buttons.
	 */
	@Override
	void myResume() {
		if (my.now_act == MyData.HOME) {
			my.now_act = MyData.SCAN;
			changeBtnBg(MyData.HOME, my.now_act);
		}
		if (isDebug) Log.e(TAG,"isConnected: " + my.remoteInfo.isConnected());
	}

	@Override
	void myPause() {
		
	}

	@Override
	void myStop() {
		
	}

	/**
	 * Queues STOP_SCAN and deletes the stitched file, then ends the threads directly and drops the
	 * handler, dialog and test thread.
	 */
	@Override
	void myDestroy() {
		closeCachingDataTask();
		handler.sendEmptyMessage(STOP_SCAN);// connect to NetworkThread to stop receiving
		if (scanTempImage != null && scanTempImage.isFile()) {
			 scanTempImage.delete();
			 scanTempImage = null;
		}
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
		if (scaleImageThread != null) {
			scaleImageThread.terminate();
			scaleImageThread = null;
		}
		if (setImageThread != null) {
			setImageThread.terminate();
			setImageThread = null;
		}
		if (handler != null) {
			// STOP_SCAN is not removed, so the stop queued above is still handled after the field
			// is nulled; the reader thread checks handler for null before using it.
			handler.removeMessages(START_SCAN);
			handler.removeMessages(SHOW_SOCKET_FAIL);
			handler = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (testThread != null) {
			testThread.closeSocket();
			testThread = null;
		}
		System.gc();
	}
	
	/**
	 * Moves scaled bitmaps from scaledBitmapQueue to the UI, one every 50 ms, and polls every 50
	 * ms while the queue is empty. An interrupt is caught and the loop goes on; only terminate
	 * ends it.
	 */
	private class SetImageThread extends Thread {
		private boolean isContinue = true;
		@Override
		public void run() {
			while (isContinue) {
				try {
					while (scaledBitmapQueue.size() > 0) {
						WeakReference<Bitmap> WeakRef = scaledBitmapQueue.remove(0);
						Bitmap scaledBitmap = WeakRef.get();
						// Views must be added on the UI thread, so each bitmap goes through a
						// posted runnable.
						runOnUiThread(new SetImageOnUIThread(scaledBitmap));
						sleep(50L,0);
					}
					sleep(50L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		public void terminate() {
			isContinue = false;
		}
	}
	/**
	 * Adds one scaled bitmap to the list at its own pixel size, then scrolls to the bottom so the
	 * newest frame shows.
	 */
	private class SetImageOnUIThread implements Runnable {
		private Bitmap scaledBitmap;
		public SetImageOnUIThread(Bitmap scaledBitmap) {
			this.scaledBitmap = scaledBitmap;
		}
		@Override
		public void run() {
			ImageView iv_image = ui.createImageView(ll_image, 0, 0,0,0,0, 0, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0, null);
			if(scaledBitmap == null) Log.e("aaa","[SetImageOnUIThread]scaledBitmap is null");
			else {
			    LinearLayout.LayoutParams params_image = new LinearLayout.LayoutParams(scaledBitmap.getWidth(), scaledBitmap.getHeight());
				params_image.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				iv_image.setLayoutParams(params_image);
				iv_image.setBackgroundDrawable(new BitmapDrawable(scaledBitmap));
				if (isDebug) Log.e(TAG,"set image : " + ++image_count);
				// Posting the scroll lets the new view be laid out first, so fullScroll reaches
				// the real bottom.
				mScrollView.post(new Runnable() {
	                @Override
	                public void run() {
	                	mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
	                }
	            });
			}
		}
	}
	
	private int image_count = 0;
	/**
	 * Takes frames from imageByteArrayQueue head-first, polling every 50 ms. Each frame's header
	 * is stripped and the JPEG decoded for its size; a screen-width copy is queued for display and
	 * the JPEG bytes are kept for stitching. A scan that is too wide stops scanning with an error.
	 */
	private class ScaleImageThread extends Thread {
		private boolean isContinue = true;
		private float scale;
		private InputStream is;
		private int scale_count = 0;
		@Override
		public void run() {
			while (isContinue) {
				try {
					if (imageByteArrayQueue.size() > 0) {
						if(isDebug)Log.e(TAG,"scale count: " + scale_count);
						if(isDebug)Log.e(TAG,"Byte array size: " + imageByteArrayQueue.size());
						// The head is read but removed only after it is handled, which lets the
						// reader thread wait for an empty queue before stopping.
						byte[] data = imageByteArrayQueue.get(0);
						// Only the first 30 bytes are searched for the header; frames of 31 bytes
						// or fewer, or without a parsable header, are dropped.
						int index = (data != null && data.length > 31) ? checkJpegFrame(new String(data,0,30)) : -1;
						if (index >= 0 && index <= data.length) {
							if(isDebug)Log.e(TAG,"Receiving: " + isReceiving + " offset: " + index);
							// temp is the JPEG data after the header; an offset of 18 on a
							// 5018-byte frame leaves 5000 bytes.
							byte[] temp = new byte[data.length - index];
							System.arraycopy(data, index, temp, 0, data.length - index);
							if(isDebug)Log.d(TAG,scale_count + " scale 2 content size: " + temp.length);
							Bitmap b2 = null;
							// scale_count counts every handled frame, so this runs on frames 0, 5,
							// 10 and so on.
							if (scale_count % 5 == 0)
								System.gc();// every 5 loops.
							b2 = BitmapFactory.decodeByteArray(temp, 0, temp.length, opts);
							// A frame that does not decode is neither kept nor shown; in test mode
							// it is saved with a _fail suffix.
							if (b2 != null) {
								// The width comes only from the first decoded frame of the scan;
								// the height grows with each frame.
								if (totalWidth == 0)
									totalWidth  = b2.getWidth();
								totalHeight = totalHeight + b2.getHeight();
								if(isDebug)Log.e(TAG,"origin w: " + b2.getWidth() + " h: " + b2.getHeight());
						        // Scales each frame to screen width: a 2400-wide frame on a
						        // 720-wide screen gets 0.3.
						        scale = (float)(ui.screenWidth)/b2.getWidth();
						        matrix.reset();
						        matrix.postScale(scale, scale);
			    			    scaledBitmap = Bitmap.createBitmap(b2, 0, 0, b2.getWidth(), b2.getHeight(), matrix, true); 
			    			    if(scaledBitmap == null) Log.e("aaa","[ScaleImageThread]scaledBitmap is null");
			    			    if (isDebug)Log.e(TAG, "total width: " + totalWidth + " h: " + totalHeight + "  LOW: 3072");
			    			    if (isDebug)Log.e(TAG, "total ram: " + my.getTotalRAM());
			    			    // Over 6144 pixels wide, the scan stops with SCAN_ERROR2; over
			    			    // 3072 with total RAM below MyData.MAX_TOTAL_MEMROY, it stops with
			    			    // SCAN_ERROR1. Either way terminate ends this loop after the
			    			    // current frame, and the frame is not kept, though totalHeight
			    			    // already includes it.
			    			    if (totalWidth > 6144) {
			    			    	terminate();
			    			    	handler.post(new Runnable() {
										@Override
										public void run() {
											stopScanning(scanImageQueue.size() > 0);//means is scanning but by the scanner's function.
										    showMyAlertDialog(true,getString(R.string.SCAN_ERROR2),null);
										}
									});
			    			    } else if (totalWidth > 3072 && my.getTotalRAM() < MyData.MAX_TOTAL_MEMROY) {
			    			    	terminate();
			    			    	handler.post(new Runnable() {
										@Override
										public void run() {
											stopScanning(scanImageQueue.size() > 0);//means is scanning but by the scanner's function.
											showMyAlertDialog(true,getString(R.string.SCAN_ERROR1),null);
										}
									});
			    			    } else {
								    // Only here is a frame kept: its JPEG for stitching and its
								    // scaled bitmap, held weakly, for display.
								    scanImageQueue.add(temp);
								    if (scaledBitmap == null) Log.e("aaa","[ScaleImageThread 505] scaledBitmap is null");
									WeakReference<Bitmap> WeakRef = new WeakReference<Bitmap>(scaledBitmap);
									scaledBitmapQueue.add(WeakRef);
									if(isDebug)Log.e(TAG, "2 Free memory: " + Runtime.getRuntime().freeMemory()/1024);
			    			    }
								   // Test copies are named by scale_count, such as 0007.jpg, in
								   // the folder made at the scan's first marker.
								   if (isTesting) {
									   try {
										   FileOutputStream fos = new FileOutputStream(
												   new File(TEST_DIR,
															String.format("%04d", scale_count) + ".jpg"));
										   try {
											   fos.write(temp);
											   fos.flush();
											   fos.close();
										   } catch (IOException e) {
											   e.printStackTrace();
										   }
									   } catch (FileNotFoundException e1) {
										   e1.printStackTrace();
									   }
								   }
							} else {
								if(isDebug)Log.e(TAG,scale_count + "create bitmap null.");
								if (isTesting) {
									try {
										FileOutputStream fos = new FileOutputStream(
												new File(TEST_DIR, 
														 String.format("%04d", scale_count) + "_fail.jpg"));
										try {
											fos.write(temp);
											fos.flush();
											fos.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									} catch (FileNotFoundException e1) {
										e1.printStackTrace();
									}
								}
							}
							try {
								if (is != null)
									is.reset();
							} catch (IOException e) {
								if (isDebug && e != null && e.getMessage() != null)
									Log.e(TAG,"input reset exception: " + e.getMessage());
							}
						}
						scale_count++;
						// Removal by reference, after handling, so a frame the reader thread
						// appends meanwhile stays queued.
						imageByteArrayQueue.remove(data);
					}
					Thread.sleep(50L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		/**
		 * Only clears the loop flag; a pass already in progress finishes first.
		 */
		public void terminate() {
			isContinue = false;
		}
	}
}
