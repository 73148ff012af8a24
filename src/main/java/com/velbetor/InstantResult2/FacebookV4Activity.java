/*
 * Shares the image at the "image_path" intent extra to Facebook as a photo, then closes the
 * screen. myCreateView decodes the file into a bitmap and registers login and share callbacks on
 * one CallbackManager. It also starts a ProfileTracker and, one second later, calls
 * onClickPostPhoto. That call goes through performPublish and handlePendingAction to postPhoto,
 * which shows the share dialog, posts through ShareApi, or asks for publish permission and records
 * POST_PHOTO. The login callback later replays that pending action. onActivityResult must forward
 * results to callbackManager, and every share outcome finishes the activity.
 */
package com.velbetor.InstantResult2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class FacebookV4Activity extends KeyEventActivity {

	private ProfileTracker profileTracker;
	private CallbackManager callbackManager;
	/**
	 * Decoded once in myCreateView and reused by postPhoto on every share attempt; it is null if
	 * decoding failed.
	 */
	Bitmap image;
	/**
	 * True when the share dialog can show photo content. In that case postPhoto prefers the
	 * dialog, and performPublish goes ahead without an access token.
	 */
	private boolean canPresentShareDialogWithPhotos;
	
	private static final String PERMISSION = "publish_actions";
    private final String PENDING_ACTION_BUNDLE_KEY =
            "com.velbetor.InstantResult2.FacebookV4Activity:PendingAction";

	private Button postPhotoButton;
    private ShareDialog shareDialog;
    /**
     * Every share outcome, whether cancelled, failed or successful, ends the activity.
     */
    private FacebookCallback<Sharer.Result> shareCallback =
    		new FacebookCallback<Sharer.Result>() {
    	
			@Override
			public void onCancel() {
				 Log.d("aaa", "Canceled");
				 FacebookV4Activity.this.finish();
			}

			@Override
			public void onError(FacebookException error) {
                Log.d("aaa", String.format("Error: %s", error.toString()));
                FacebookV4Activity.this.finish();
		   }

			@Override
			public void onSuccess(Sharer.Result result) {
				Log.d("aaa", "Success!");
				FacebookV4Activity.this.finish();
			}
    };
    
	@Override
	void myCreateView() {
		
		String image_path = getIntent().getStringExtra("image_path");
		File imgFile = new File(image_path);
		if (imgFile != null && imgFile.exists()) {
			
			image = readImage(imgFile);
		
			// One CallbackManager serves both the login results and the share dialog results;
			// onActivityResult forwards to it.
			callbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			       @Override
			       public void onSuccess(LoginResult loginResult) {
			           Log.e("aaa", "onSuccess");
			           // Checked again after login, then any POST_PHOTO that postPhoto recorded is
			           // replayed with the new permissions.
			           canPresentShareDialogWithPhotos = ShareDialog.canShow(SharePhotoContent.class);
			           handlePendingAction();
			           updateUI();
			       }
			
			       @Override
			       public void onCancel() {
			    	   Log.e("aaa", "onCancel"); 
			           if (pendingAction != PendingAction.NONE) {
			               pendingAction = PendingAction.NONE;
			             }
			           updateUI();
			           finish();
			       }
			
			       @Override
			       public void onError(FacebookException e) {
			           Log.e("aaa", "onError");
			           // Only an authorization failure clears the pending action, but the activity
			           // finishes on any login error.
			           if (pendingAction != PendingAction.NONE
			                   && e instanceof FacebookAuthorizationException) {
			               pendingAction = PendingAction.NONE;
			           }
			           updateUI();
			           finish();
			       }
			});
			
			shareDialog = new ShareDialog(this);
			shareDialog.registerCallback(callbackManager, shareCallback);
		
			canPresentShareDialogWithPhotos = ShareDialog.canShow(SharePhotoContent.class);
			
			// The tracker starts listening when it is built and is stopped in onDestroy; a profile
			// change also replays any pending action.
			profileTracker = new ProfileTracker() {
				@Override
				protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
					updateUI();
					handlePendingAction();
				}
			};
			
	        // Waits one second on the main thread before starting the post.
	        new Handler().postDelayed(new Runnable() {

	            @Override
	            public void run() {
	            	onClickPostPhoto();
	            }

	        }, 1 * 1000); // wait 1 second
		}

	}
	
	private void updateUI() {   
	    boolean hasImage = false;  
	    boolean enableButtons = (AccessToken.getCurrentAccessToken() != null);
	    if (enableButtons && hasImage) {
	    	
	    }
	}
    
    /**
     * Names the action that is waiting on a login result; handlePendingAction acts only on
     * POST_PHOTO.
     */
    private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }

    private PendingAction pendingAction = PendingAction.NONE;
    
    private void handlePendingAction() {
        PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        pendingAction = PendingAction.NONE;
        
        // NONE and POST_STATUS_UPDATE fall through to default and do nothing.
        switch (previouslyPendingAction) {
            case POST_PHOTO:
                postPhoto();
                break;
            default:
                break;
        }
    }
    
    private void onClickPostPhoto() {
    	Log.e("aaa", "canPresentShareDialogWithPhotos = "+canPresentShareDialogWithPhotos);
        // The dialog flag is passed as allowNoToken, so a device that can show the dialog goes
        // ahead without being logged in.
        performPublish(PendingAction.POST_PHOTO, canPresentShareDialogWithPhotos);
    }
    
    private void postPhoto() {
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(image)
                .build();
        
        ArrayList<SharePhoto> photos = new ArrayList<SharePhoto>();
        photos.add(photo);
        SharePhotoContent content = new SharePhotoContent.Builder()
        		.setPhotos(photos)
        		.build();

        // Tries the share dialog first, then a direct ShareApi post with publish_actions, and
        // otherwise asks for the permission. Example: the user is logged in without
        // publish_actions and the dialog is unavailable, so the login prompt appears and
        // POST_PHOTO is recorded. The login onSuccess then replays it, and ShareApi posts the
        // photo.
        if (canPresentShareDialogWithPhotos) {
        	Log.e("aaa", "canPresentShareDialogWithPhotos = "+canPresentShareDialogWithPhotos);
            shareDialog.show(content);
        } else if (hasPublishPermission()) {
        	Log.e("aaa", "hasPublishPermission = true ");
        	
            ShareApi.share(content, shareCallback);
        } else {
            pendingAction = PendingAction.POST_PHOTO;
            // We need to get new permissions, then complete the action when we get called back.
            LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList(PERMISSION));
        }
    }
    
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A null token means no one is logged in, so the result is false.
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }
    
    /**
     * Both branches reach postPhoto: the first through handlePendingAction with the given action,
     * the second directly. postPhoto itself chooses between the dialog, ShareApi and a login.
     */
    private void performPublish(PendingAction action, boolean allowNoToken) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null || allowNoToken) {
            pendingAction = action;
            handlePendingAction();
        } else {
        	postPhoto();
        }
    }

	@Override
	void myChangeView(boolean landscape) {
		
	}

	@Override
	void myStart() {
	
	}

	@Override
	void myRestart() {
		
	}

	@Override
	void myResume() {
		updateUI();
	}

	@Override
	void myPause() {
	}

	@Override
	void myStop() {
	}

	@Override
	void myDestroy() {
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the pending action by its enum name under PENDING_ACTION_BUNDLE_KEY in the saved
        // state.
        outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Without this forward, login and share dialog results never reach the callbacks
	    // registered in myCreateView.
	    callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    if (profileTracker != null)
	    	profileTracker.stopTracking();
	}

	/**
	 * Returns null when the file is missing, decoding runs out of memory, or the stream fails to
	 * close.
	 */
	private Bitmap readImage(File file) {
		Bitmap bmp = null;
		try {
			FileInputStream in = new FileInputStream(file);

			BitmapFactory.Options opt = new BitmapFactory.Options();
			// This pass only fills the image size into opt and allocates no pixels.
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getAbsolutePath(), opt);

			opt.inSampleSize = 1;
			opt.inJustDecodeBounds = false;
			opt.inPurgeable = true;
			
			try {
				// Sets inNativeAlloc through reflection when the field exists on this platform
				// version. Any failure is ignored, and decoding goes on without it.
				opt.getClass().getField("inNativeAlloc")
						.setBoolean(opt, true);
			} catch (IllegalArgumentException e) {
			} catch (SecurityException e) {
			} catch (IllegalAccessException e) {
			} catch (NoSuchFieldException e) {
			}

			try {
				bmp = BitmapFactory.decodeStream(in, null, opt);
			} catch (OutOfMemoryError er) {
				er.printStackTrace();
			}
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A failure to close the stream also discards the decoded bitmap.
				bmp = null;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return bmp;
	}
}
