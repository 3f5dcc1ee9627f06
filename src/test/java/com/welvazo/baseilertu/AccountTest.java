/*
 * Robolectric tests for the account screens: sign-in, sign-up with a gallery photo, password
 * reset, profile editing and password change, each driven through the activities against the
 * backend reached by the Backend helper. Each test gets a fresh random e-mail account, created
 * with password "pw" by Backend.signUp where it needs one, and drives the screen by typing into
 * fields and clicking buttons or calling the handlers. Requests finish in the background, so
 * checks go through Backend.waitFor, which idles the main looper for up to 20 seconds until a
 * condition holds, then read shared preferences, the local DataManager store and the alert on
 * screen.
 */
package com.welvazo.baseilertu;

import static com.welvazo.baseilertu.Backend.alertMessage;
import static com.welvazo.baseilertu.Backend.type;
import static com.welvazo.baseilertu.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.welvazo.baseilertu.activity.ChangePassword;
import com.welvazo.baseilertu.activity.EditProfile;
import com.welvazo.baseilertu.activity.MainTab;
import com.welvazo.baseilertu.activity.ResetPassword;
import com.welvazo.baseilertu.activity.SignIn;
import com.welvazo.baseilertu.activity.SignUp;
import com.welvazo.baseilertu.activity.Splash;
import com.welvazo.baseilertu.common.DataManager;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		// Robolectric gives each test a new application, so the cached database helper is cleared
		// here or it would keep pointing at the previous test's app.
		Backend.reset();
	}

	@Test
	public void signInSavesTheUserRegistersForPushAndOpensSplash() {
		String email = Backend.newEmail();
		// The account exists only on the backend at this point; nothing is stored in the app, so
		// the test covers the whole sign-in path.
		long id = Backend.signUp(email, "Ann", "Lee");
		SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
		type(signIn, R.id.signin_txtUsername, email);
		type(signIn, R.id.signin_txtPassword, "pw");
		signIn.findViewById(R.id.signin_btnSignIn).performClick();
		// Sign-in runs in the background; the activity finishing is the signal that it succeeded
		// and started the next screen.
		waitFor(() -> signIn.isFinishing());

		assertEquals(Splash.class.getName(), shadowOf(signIn).getNextStartedActivity().getComponent().getClassName());
		assertEquals(email, Backend.preferences().getString("pref_user_name", ""));
		assertEquals(id, Backend.preferences().getLong("pref_user_id", 0));
		User me = new DataManager(signIn).getUser(id);
		assertEquals("Ann", me.getFirstName());
		assertEquals(User.UserType.Me, me.getUserType());
		// Push registration completes after the screen has closed, so the registration id is
		// awaited on its own instead of asserted right away.
		waitFor(() -> !Backend.preferences().getString("pref_registration_id", "").isEmpty());
	}

	@Test
	public void aWrongPasswordShowsTheBackendsError() {
		String email = Backend.newEmail();
		Backend.signUp(email, "Ann", "Lee");
		SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
		type(signIn, R.id.signin_txtUsername, email);
		type(signIn, R.id.signin_txtPassword, "wrong");
		// Calls the button handler directly with a null view instead of clicking the button.
		signIn.signIn(null);
		waitFor(() -> alertMessage() != null);

		// The alert shows the backend's error text as is, so it is compared literally rather than
		// with a string resource.
		assertEquals("Wrong user name or password", alertMessage());
		assertFalse(signIn.isFinishing());
		// A failed sign-in saves nothing: the stored user name stays at the empty default.
		assertEquals("", Backend.preferences().getString("pref_user_name", ""));
	}

	/** A picture the gallery hands back. */
	static File picture() {
		// Writes an 800 by 400 PNG into the app cache as picked.png, replacing any earlier file,
		// and turns an I/O failure into a test failure.
		File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		return picked;
	}

	@Test
	public void signUpWithAPhotoFromTheGallerySignsInAndOpensMainTab() {
		ActivityController<SignUp> controller = Robolectric.buildActivity(SignUp.class).setup();
		SignUp signUp = controller.get();
		String email = Backend.newEmail();
		type(signUp, R.id.signup_txtEmail, email);
		type(signUp, R.id.signup_txtPassword, "pw");
		type(signUp, R.id.signup_txtConfirmPassword, "pw");
		type(signUp, R.id.signup_txtFirstName, "Ann");
		type(signUp, R.id.signup_txtLastName, "Lee");

		// the photo: gallery, then crop
		signUp.findViewById(R.id.signup_imageViewPhoto).performClick();
		// Item 1 of the photo source chooser is the gallery, which the next check confirms through
		// ACTION_GET_CONTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(signUp).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(signUp).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		Intent crop = shadowOf(signUp).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop intent names its output file through EXTRA_OUTPUT; the app has already copied
		// the picked image there, hence the non-empty length.
		File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertTrue(cropped.length() > 0);
		// the phone recreates the screen while the crop is open
		SignUp recreated = controller.recreate().get();
		// The crop result reaches the new instance, which must still find the cropped file and
		// then delete it.
		shadowOf(recreated).receiveResult(crop, Activity.RESULT_OK, new Intent());
		assertFalse(cropped.exists());

		// Drops intents queued by the photo flow so the next one seen is the one sign-up starts.
		shadowOf(recreated).clearNextStartedActivities();
		recreated.signUp(null);
		// A one-element array lets the lambda keep the intent it found, since a lambda cannot
		// assign a local variable.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(recreated).getNextStartedActivity()) != null);
		assertEquals(MainTab.class.getName(), next[0].getComponent().getClassName());
		assertEquals(email, Backend.preferences().getString("pref_user_name", ""));
		String image = Backend.preferences().getString("pref_user_image", "");
		// Passing the value as the message shows the stored image address if it lacks the expected
		// prefix.
		assertTrue(image, image.startsWith("http://api.example/images/"));
	}

	@Test
	public void signUpStopsWhenThePasswordsDiffer() {
		SignUp signUp = Robolectric.buildActivity(SignUp.class).setup().get();
		type(signUp, R.id.signup_txtEmail, Backend.newEmail());
		type(signUp, R.id.signup_txtPassword, "pw");
		type(signUp, R.id.signup_txtConfirmPassword, "other");
		// Validation stops sign-up before any request, so the alert is already showing without
		// waiting and no activity has been started.
		signUp.findViewById(R.id.signup_btnSignUp).performClick();

		assertEquals(signUp.getString(R.string.confirm_password_mismatched), alertMessage());
		assertNull(shadowOf(signUp).getNextStartedActivity());
	}

	@Test
	public void resetPasswordTellsThatItWasResetThenGoesBackToSignIn() {
		String email = Backend.newEmail();
		Backend.signUp(email, "Ann", "Lee");
		ResetPassword reset = Robolectric.buildActivity(ResetPassword.class).setup().get();
		type(reset, R.id.forgotpassword_txtEmail, email);
		reset.findViewById(R.id.forgotpassword_btnReset).performClick();
		waitFor(() -> alertMessage() != null);

		assertEquals(reset.getString(R.string.password_reset), alertMessage());
		// The positive button's handler runs through the main looper, so the looper is idled
		// before checking that SignIn was started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SignIn.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
		// Signing in with the old password "pw" now returns an error reply, which shows the
		// backend really reset it.
		assertTrue(Backend.call("ilertu.user-sign-in", email, "pw", "").contains("errorDesc"));
	}

	@Test
	public void resetPasswordForAnUnknownEmailShowsTheError() {
		ResetPassword reset = Robolectric.buildActivity(ResetPassword.class).setup().get();
		type(reset, R.id.forgotpassword_txtEmail, Backend.newEmail());
		reset.resetPassword(null);
		waitFor(() -> alertMessage() != null);

		assertEquals("No account has this e-mail", alertMessage());
		assertNull(shadowOf(reset).getNextStartedActivity());
	}

	@Test
	public void editProfileLoadsTheProfileAndSavesTheUpdate() {
		String email = Backend.newEmail();
		long id = Backend.signUp(email, "Ann", "Lee");
		// Saves the signed-in user into preferences and the local database the way SignIn does, so
		// EditProfile has a profile to load.
		Backend.signInApp(email);
		ActivityController<EditProfile> controller = Robolectric.buildActivity(EditProfile.class).setup();
		// a photo from the gallery, with the screen recreated while the gallery is open
		controller.get().changeImage(null);
		// Item 1 of the chooser opened by changeImage is the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		// The gallery result goes to the recreated instance, which must still go on to start the
		// crop.
		EditProfile edit = controller.recreate().get();
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		assertEquals("com.android.camera.action.CROP", shadowOf(edit).getNextStartedActivityForResult().intent.getAction());
		// The profile fields fill in asynchronously, so the test waits for the first name before
		// reading the e-mail field.
		waitFor(() -> "Ann".equals(((EditText) edit.findViewById(R.id.profile_txtFirstName)).getText().toString()));
		assertEquals(email, ((EditText) edit.findViewById(R.id.profile_txtEmail)).getText().toString());

		type(edit, R.id.profile_txtFirstName, "Anna");
		edit.findViewById(R.id.profile_btnSave).performClick();
		waitFor(() -> alertMessage() != null);

		assertEquals(edit.getString(R.string.profile_updated), alertMessage());
		assertEquals("Anna", new DataManager(edit).getUser(id).getFirstName());
		// The update also reaches the backend: the user record it returns carries the new given
		// name.
		assertTrue(Backend.call("ilertu.user-get", email, "pw", "").contains("<given>Anna</given>"));
	}

	@Test
	public void changePasswordChecksTheFieldsThenSavesTheNewPassword() {
		String email = Backend.newEmail();
		Backend.signUp(email, "Ann", "Lee");
		Backend.signInApp(email);
		ChangePassword change = Robolectric.buildActivity(ChangePassword.class).setup().get();

		// Each check stops the save with its own alert, tested here in turn: empty current
		// password, then empty new password, then a confirmation that differs.
		change.changePassword(null);
		assertEquals(change.getString(R.string.current_password_empty), alertMessage());
		type(change, R.id.changepassword_txtCurrentPass, "pw");
		change.changePassword(null);
		assertEquals(change.getString(R.string.new_password_empty), alertMessage());
		// The new password holds < and &, characters that must be escaped inside the XML request
		// yet are stored raw in preferences.
		type(change, R.id.changepassword_txtNewPass, "n<e&w");
		type(change, R.id.changepassword_txtConfirmPass, "other");
		change.changePassword(null);
		assertEquals(change.getString(R.string.confirm_password_mismatched), alertMessage());

		// Clears the validation alerts so the waitFor below only sees the alert raised by the
		// save.
		ShadowAlertDialog.reset();
		type(change, R.id.changepassword_txtConfirmPass, "n<e&w");
		change.findViewById(R.id.changepassword_btnSave).performClick();
		waitFor(() -> alertMessage() != null);
		assertEquals(change.getString(R.string.password_changed), alertMessage());
		assertEquals("n<e&w", Backend.preferences().getString("pref_password", ""));
		// Backend.call puts the password into the XML without escaping, so it is escaped by hand
		// here; a user element in the reply means the backend accepted the new password.
		assertNotEquals(-1, Backend.call("ilertu.user-get", email, "n&lt;e&amp;w", "").indexOf("<user id="));
		// the app's next requests carry the stored password
		String next = Utils.sendRequest("https://api.example/hybrid/user/get",
				Utils.generateOldRequest("ilertu.user-get", change, Backend.preferences(), ""));
		// A user element in this reply shows that the app's own request authenticated with the new
		// password.
		assertNotEquals(-1, next.indexOf("<user id="));
	}

	@Test
	public void changePasswordShowsTheBackendsErrorForAWrongCurrentPassword() {
		String email = Backend.newEmail();
		Backend.signUp(email, "Ann", "Lee");
		Backend.signInApp(email);
		ChangePassword change = Robolectric.buildActivity(ChangePassword.class).setup().get();
		// the stub checks the old password in the request itself
		type(change, R.id.changepassword_txtCurrentPass, "wrong");
		type(change, R.id.changepassword_txtNewPass, "new");
		type(change, R.id.changepassword_txtConfirmPass, "new");
		// Same flow as the save button, entered through the handler with a null view.
		change.changePassword(null);
		waitFor(() -> alertMessage() != null);

		assertEquals("The current password is wrong", alertMessage());
		// The stored password stays "pw" after the backend rejects the change.
		assertEquals("pw", Backend.preferences().getString("pref_password", ""));
	}
}
