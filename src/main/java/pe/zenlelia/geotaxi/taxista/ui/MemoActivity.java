/*
 * Edits the memo and rating stored for one contact and sends them to the server. The contact
 * arrives as Gson JSON in an intent extra, or from the saved instance state after a rotation.
 * Pressing save copies the trimmed memo and the rating into the contact and runs GrabarMemoTask,
 * which calls GeotaxiService.actualizarMemo off the UI thread. The running task is passed across
 * configuration changes by onRetainNonConfigurationInstance, detached from the old instance and
 * attached to the new one. On success the contact is stored in the application object and the
 * screen closes.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.model.Contact;
import pe.zenlelia.geotaxi.taxista.service.BaseService;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.util.Constantes;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

public class  MemoActivity extends BaseActivity{

	private static final String TAG = "MemoActivity";
	
	/**
	 * The rating currently chosen: one of Constantes.Rate NEUTRAL, LIKE or DISLIKE. It is set from
	 * the contact, changed by the toggles and sent on save.
	 */
	private int mIdCalificacion = Constantes.Rate.NEUTRAL;
	
	private ProgressDialog mProgressDialog = null;
	private GrabarMemoTask mGrabarMemoTask = null;
	
	/**
	 * Stays null when no contact JSON was supplied; in that case the fields stay empty and the
	 * save button does nothing.
	 */
	private Contact mContact = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_memo);
		getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle("");

		Intent intent = getIntent();
		if(intent != null) {
			String jsonContact = intent.getStringExtra("pe.zenlelia.geotaxi.taxista.CONTACT");
			// After a rotation the contact is the one kept by onSaveInstanceState, with the memo and
			// rating a save has already sent.
			if(savedInstanceState != null) {
				jsonContact = savedInstanceState.getString("pe.zenlelia.geotaxi.taxista.CONTACT");
			}
			// Gson returns null for a null string, and setControles then leaves the screen
			// unfilled.
			mContact = new Gson().fromJson(jsonContact, Contact.class);
			setControles(mContact);
		}
		// The rating chosen before a rotation, which the restored toggles show.
		if(savedInstanceState != null) {
			mIdCalificacion = savedInstanceState.getInt("pe.zenlelia.geotaxi.taxista.CALIFICACION", mIdCalificacion);
		}

		// The task survives a configuration change through onRetainNonConfigurationInstance. The
		// dialog is shown again and the task reattached so its result reaches this instance.
		// Without a save running, what is retained is the base menu's logout task.
		Object retained = getLastNonConfigurationInstance();
		mGrabarMemoTask = retained instanceof GrabarMemoTask ? (GrabarMemoTask) retained : null;
		if(mGrabarMemoTask != null) {
			mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.grabando_memo));
			mGrabarMemoTask.attach(this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("pe.zenlelia.geotaxi.taxista.CONTACT", new Gson().toJson(mContact));
		outState.putInt("pe.zenlelia.geotaxi.taxista.CALIFICACION", mIdCalificacion);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The dialog is dismissed on pause; onCreate shows a new one if a save task is retained.
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		if(mGrabarMemoTask != null) {
			// Detaching before the old instance goes means the task holds no reference to it. A
			// result that arrives while the task is detached is skipped by onPostExecute.
			mGrabarMemoTask.detach();
			return(mGrabarMemoTask);
		}
		// Saving and logging out each hold the screen behind a dialog, so only one of them runs.
		return super.onRetainNonConfigurationInstance();
	}
	
	private void setControles(Contact contact) {
		if(contact != null) {
			((TextView) findViewById(R.id.txvContacto)).setText(contact.getName());
			((TextView) findViewById(R.id.txvCelular)).setText(contact.getMobilePhone());
			((EditText) findViewById(R.id.edtMemo)).setText(contact.getMemo());
			mIdCalificacion = contact.getCalification();
			setToggleRate(mIdCalificacion);
		}
	}

	private void setToggleRate(int idCalificacion) {
		// A value other than the three rates leaves both toggles unchanged.
		switch (idCalificacion) {
			case Constantes.Rate.NEUTRAL:
				((ToggleButton) findViewById(R.id.btnMeGusta)).setChecked(false);
				((ToggleButton) findViewById(R.id.btnNoMeGusta)).setChecked(false);
				break;
			case Constantes.Rate.LIKE:
				((ToggleButton) findViewById(R.id.btnMeGusta)).setChecked(true);
				((ToggleButton) findViewById(R.id.btnNoMeGusta)).setChecked(false);
				break;
			case Constantes.Rate.DISLIKE:
				((ToggleButton) findViewById(R.id.btnMeGusta)).setChecked(false);
				((ToggleButton) findViewById(R.id.btnNoMeGusta)).setChecked(true);
				break;
		}
	}

	public void onClickBtnGrabar(View view) {
		if(mContact != null) {
			// The memo is trimmed before saving; "  ok  " is stored as "ok".
			String memo = ((EditText) findViewById(R.id.edtMemo)).getText().toString().trim();
			mContact.setMemo(memo);
			mContact.setCalification(mIdCalificacion);

			mGrabarMemoTask = new GrabarMemoTask(this);
			mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.grabando_memo));
			// Ids and rating travel as strings, and doInBackground parses them back in this same
			// order.
			mGrabarMemoTask.execute(String.valueOf(mContact.getDriverId()),String.valueOf(mContact.getUserId()), memo, String.valueOf(mIdCalificacion));
		}
	}

	/**
	 * Pressing the toggle for the current rating returns it to NEUTRAL; pressing the other one
	 * switches the rating and unchecks the opposite toggle. For example, LIKE followed by a press
	 * on btnNoMeGusta gives DISLIKE with btnMeGusta unchecked. The pressed toggle flips its own
	 * checked state.
	 */
	public void onClickBtnRate(View view) {
		ToggleButton btnMeGusta = (ToggleButton) findViewById(R.id.btnMeGusta);
		ToggleButton btnNoMeGusta = (ToggleButton) findViewById(R.id.btnNoMeGusta);

		ToggleButton btn = (ToggleButton) view;
		switch (btn.getId()) {
			case R.id.btnNoMeGusta:
				if(mIdCalificacion == Constantes.Rate.DISLIKE) {
					mIdCalificacion = Constantes.Rate.NEUTRAL;
				} else {
					mIdCalificacion = Constantes.Rate.DISLIKE;
				}
				btnMeGusta.setChecked(false);
				break;
			case R.id.btnMeGusta:
				if(mIdCalificacion == Constantes.Rate.LIKE) {
					mIdCalificacion = Constantes.Rate.NEUTRAL;
				} else {
					mIdCalificacion = Constantes.Rate.LIKE;
				}
				btnNoMeGusta.setChecked(false);
				break;
		}
	}


	private void executeGrabarMemoResult(BaseService.CommonResponse response) {
		// The task has finished whatever the answer, so a later rotation does not retain it.
		mGrabarMemoTask = null;
		if(response == null) {
			UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), getResources().getString(R.string.mensaje_error_general));
		} else {
			// Error id 0 means success; -1 and 1 show the general error alert; any other id does
			// nothing.
			switch (response.getErrorId()) {
				case -1:
				case 1:
					UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), getResources().getString(R.string.mensaje_error_general));
					break;
				case 0:
					((GeotaxiTaxista) getApplication()).setContact(mContact);
					Toast.makeText(this, getResources().getString(R.string.mensaje_contacto_actualizado) + " " + mContact.getName(), Toast.LENGTH_SHORT).show();
					onBackPressed();
					break;
			}
		}
	}
	
	/**
	 * Being static, the task reaches the activity only through the field that attach and detach
	 * manage.
	 */
	static class GrabarMemoTask extends AsyncTask<String, Void, BaseService.CommonResponse> {

		private MemoActivity activity;
		
		public GrabarMemoTask(MemoActivity activity) {
			attach(activity);
		}
		
		@Override
		protected BaseService.CommonResponse  doInBackground(String... params) {
			// Rebuilds a contact from the four string parameters, parsed in the order
			// onClickBtnGrabar passes them.
			Contact contact = new Contact();
			
			contact.setDriverId(Long.parseLong(params[0]));
			contact.setUserId(Long.parseLong(params[1]));
			contact.setMemo(params[2]);
			contact.setCalification(Integer.parseInt(params[3]));
			
			GeotaxiService geotaxiService = new GeotaxiService();
			return geotaxiService.actualizarMemo(contact);
		}

		@Override
		protected void onPostExecute(BaseService.CommonResponse response) {
			// The result is applied only while an activity is attached; the dialog is dismissed
			// after the result has been handled.
			if(activity != null) {
				activity.executeGrabarMemoResult(response);
				if(activity.mProgressDialog != null) {
					activity.mProgressDialog.dismiss();
				}
			}
		}
		
		void attach(MemoActivity activity) {
			this.activity = activity;
		}
		
		void detach() {
			this.activity = null;
		}
	}
}
