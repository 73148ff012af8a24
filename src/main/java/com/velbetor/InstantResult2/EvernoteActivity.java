/*
 * Attaches one file, named by the "image_path" intent extra, to a new Evernote note and then
 * closes the screen. myCreateView creates or reuses the EvernoteSession held in my, then either
 * uploads right away or starts OAuth. onActivityResult resumes the upload after a successful OAuth
 * and finishes when the user cancels. doUpload hashes the file and wraps it as a note resource
 * with its MIME type and file name. It embeds that resource in ENML content and sends the note
 * asynchronously, with isUploaded limiting it to one attempt.
 */
package com.velbetor.InstantResult2;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.EvernoteUtil;
import com.evernote.client.android.OnClientCallback;
import com.evernote.client.conn.mobile.FileData;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.thrift.transport.TTransportException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import velbetor.lib.Unity;

public class EvernoteActivity extends KeyEventActivity {
	
	private final static String TAG = "EvernoteActivity";
	private final static String CONSUMER_KEY = "YOUR_EVERNOTE_CONSUMER_KEY";
	private final static String CONSUMER_SECRET = "YOUR_EVERNOTE_CONSUMER_SECRET";
	private final static EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION; 	// 使用Evernote上線版本
	private final static String IMAGE_TITLE= "InstantResultWifi2 Image";	// Note的標題
	private String image_path;
	private boolean isDebug = true;
	private boolean isUploaded;
	
	@Override
	void myCreateView() {
		image_path = getIntent().getStringExtra("image_path");		
		main.setBackgroundColor(Color.BLACK);
		isUploaded = false;
		
		if (image_path != null) {
			// 認證
			if (my.mEvernoteSession == null) {
				// The session is created only once and kept in my, so later launches reuse its
				// login state.
				my.mEvernoteSession = EvernoteSession.getInstance(this, CONSUMER_KEY,
						CONSUMER_SECRET, EVERNOTE_SERVICE);
			}
			if (my.mEvernoteSession.isLoggedIn()) {
				doUpload();
			} else {
				// Authentication runs in another activity, and its result arrives in
				// onActivityResult.
				my.mEvernoteSession.authenticate(context);
			}
		} else {
			finish();
		}
	}
	
	// do nothing.
	@Override
	void myChangeView(boolean landscape) {}
	
	// 將檔案上傳至Evernote
	private void doUpload() {
		// Stops a second upload if doUpload is reached both directly and through onActivityResult.
		if (!isUploaded) {
			isUploaded = true;
			if(isDebug)Log.e(TAG, "isUploading");
			try {
				// 獲得要上傳的檔案的資料
				String mimetype = Unity.getFileMimeType(image_path);
				File EvernoteSrcFile = new File(image_path);

				InputStream inputStream = new BufferedInputStream(new FileInputStream(EvernoteSrcFile));
				// EvernoteUtil.hash reads the whole stream to compute the content hash. FileData
				// pairs that hash with the file, so the note store client can send the bytes.
				byte[] data = EvernoteUtil.hash(inputStream);
				FileData fileData = new FileData(data, EvernoteSrcFile);
				inputStream.close();

				Resource resource = new Resource();
				resource.setData(fileData);
				resource.setMime(mimetype);
				ResourceAttributes attributes = new ResourceAttributes();
				attributes.setFileName(EvernoteSrcFile.getName());
				resource.setAttributes(attributes);
	
				// 建立Note
				Note note = new Note();
				// A PDF takes its title from the file name through Unity.getFileName; any other
				// type gets the fixed IMAGE_TITLE.
				if(Unity.getFileType(image_path) == Unity.fileType.PDF)
					note.setTitle(Unity.getFileName(EvernoteSrcFile.getName()));
				else
					note.setTitle(IMAGE_TITLE);
				
				note.addToResources(resource); 
				
				// put the attached image into content
				String content = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\"><en-note><p></p>"; 
				// The en-media tag refers to the resource by its hash and MIME type, which places
				// the attachment inside the note body.
				content += EvernoteUtil.createEnMediaTag(resource); 
				content += "</en-note>";
				note.setContent(content);
				
				// 上傳至Evernote
				my.mEvernoteSession.getClientFactory().createNoteStoreClient()
				.createNote(note, new OnClientCallback<Note>() {        
	                @Override    
	                public void onSuccess(Note data) {
	                	if(isDebug) Log.e(TAG, "Upload success");
	                	finish();
	                }        
	                
	                @Override    
	                public void onException(Exception exception) {
	                    if(isDebug) Log.e(TAG, "Error saving note", exception); 
	                    Unity.createAlertDialog(context, 
	                    		getString(R.string.WARNING),
	                    		getString(R.string.CONNECTION_FAILED),
	        					getString(R.string.CLOSE), "", "", 
	            				new DialogInterface.OnClickListener() {
	                				@Override
	                				public void onClick(DialogInterface dialog, int id) {
	                					dialog.dismiss();
	                					activity.finish();
	                				}								
	            				}
	            				, null, null);
	                }
	            });  
				// The activity finishes in onSuccess, or once the user closes onException's alert.
			} catch (FileNotFoundException fe) {
				// A failure while reading the file or creating the client closes the activity
				// without any message to the user.
				if(isDebug)if(fe!=null&&fe.getMessage()!=null)Log.e(TAG, fe.getMessage());
				finish();
			} catch (IOException e) {
				if(isDebug)if(e!=null&&e.getMessage()!=null)Log.e(TAG, e.getMessage());
				finish();
			} catch (TTransportException e) {
				if(isDebug)if(e!=null&&e.getMessage()!=null)Log.e(TAG, e.getMessage());
				finish();
			}
		}
	}

	// 回呼，若是OAuth(授權)成功，就去執行doUpload()
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code other than OK or CANCELED leaves the activity open.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// Only EvernoteSession.REQUEST_CODE_OAUTH continues the upload; other request codes with
			// RESULT_OK are ignored.
			case EvernoteSession.REQUEST_CODE_OAUTH:
				doUpload();
				break;
			default:
				break;
			}
		} else if (resultCode == RESULT_CANCELED) { // 如果取消OAuth
			finish();
		}
	}
	
	// do nothing.
	@Override
	void myStart() {}
	// do nothing.
	@Override
	void myRestart() {}
	// do nothing.
	@Override
	void myResume() {}
	// do nothing.
	@Override
	void myPause() {}
	// do nothing.
	@Override
	void myStop() {}
	// do nothing.
	@Override
	void myDestroy() {}
}
