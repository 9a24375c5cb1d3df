/*
 * Shows the driver's contact list as loaded from the Geotaxi web service and lets the user filter
 * it by typed text. On refresh it first uploads the phone's own contacts and then reloads the
 * list. Two background tasks do the network work: LeerAgendaContactosTask syncs the device agenda
 * and then starts ObtenerContactosGeotaxiTask, whose result flows through
 * executeObtenerContactosResult into setListaContactos. AgendaBundle holds both tasks, the loaded
 * list and the base class's logout task, so all of them survive a configuration change. Tasks are
 * detached before the old instance goes away and reattached in the next onCreate, while edits made
 * on another screen come back through the application object and are merged in onResume.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Window;

import java.util.ArrayList;
import java.util.List;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.adapter.ContactAdapter;
import pe.zenlelia.geotaxi.taxista.model.Contact;
import pe.zenlelia.geotaxi.taxista.service.BaseService;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.util.GeotaxiTaxista;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;
import pe.zenlelia.geotaxi.taxista.util.Util;

public class AgendaActivity extends BaseActivity
{
	private static final String TAG = "AgendaActivity";

	private AgendaBundle mAgendaBundle = null;
	private ContactAdapter mAdapter = null;
	private List<Contact> mLstContacts = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Called first because BaseActivity.onCreate fills mUser, which the branches below depend
		// on; it also reads the same retained object to recover its logout task.
		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView; it enables the action bar
		// spinner that the refresh button turns on.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// Establecemos el layout de esta actividad
		setContentView(R.layout.activity_agenda);

		// Creamos el action bar
		getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle("");
		
		// The spinner starts hidden; only the refresh flow shows it.
		setSupportProgressBarIndeterminateVisibility(false);

		// Non-null only after a configuration change, when onRetainNonConfigurationInstance handed
		// over the previous instance's bundle.
		mAgendaBundle = (AgendaBundle) getLastNonConfigurationInstance();

		if (mAgendaBundle != null) {

			// A load still in progress is pointed at this instance so its result reaches the new
			// screen, and the loading message is shown again.
			if (mAgendaBundle.getObtenerContactosTask() != null) {
				
				UIUtils.setLoadingMessage(this, getResources().getString(R.string.cargando));
				mAgendaBundle.getObtenerContactosTask().attach(this);
			}
			// A list that was already loaded is rebuilt from memory without calling the service
			// again.
			if (mAgendaBundle.getLstContactos() != null) {
				
				setListaContactos(mAgendaBundle.getLstContactos());
			}
			
		} else {
			// First start: without a logged user the screen goes to login instead of loading.
			if (mUser != null) {
				
				UIUtils.setLoadingMessage(this, getResources().getString(R.string.cargando));
				obtenerContactos(mUser.getId());

			} else {
				UIUtils.redirectoToLogin(this);
			}
		}
	}

	@Override
	protected void onResume()
	{
		// Actualizamos el contacto que puede haberse modificado
		Contact contact = ((GeotaxiTaxista) getApplication()).getContact();
		// The contact left on the application object by another screen is applied here: the entry
		// with the same user id gets its memo and rating copied, the adapter is refreshed, and the
		// loop stops at the first match. The shared contact is then cleared so the same edit is
		// not applied again on a later resume.
		if (contact != null) {
			
			for (int i = 0; i < mLstContacts.size(); i++) {
				
				if (mLstContacts.get(i).getUserId() == contact.getUserId()) {
					mLstContacts.get(i).setMemo(contact.getMemo());
					mLstContacts.get(i).setCalification(contact.getCalification());
					
					if (mAdapter != null) {
						
						mAdapter.notifyDataSetChanged();
					}
					break;
				}
			}
		}

		((GeotaxiTaxista) getApplication()).setContact(null);

		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Only one object can be retained, so the bundle carries everything. Tasks are detached so
		// they don't call into the instance being destroyed, and the logout task is stored inside
		// because BaseActivity.onCreate unwraps it through LogoutTaskHolder. When no load or
		// refresh has ever started, the bundle is null and null is returned.
		if (mAgendaBundle != null) {
			
			if (mAgendaBundle.getObtenerContactosTask() != null) {
				mAgendaBundle.getObtenerContactosTask().detach();
			}
			if (mAgendaBundle.getLeerAgendaTask() != null) {
				mAgendaBundle.getLeerAgendaTask().detach();
			}
			// La tarea de cierre de sesion del menu base viaja en el mismo objeto.
			mAgendaBundle.setLogoutTask(super.onRetainNonConfigurationInstance());
		}
		
		return mAgendaBundle;
	}

	/**
	 * Evento click botón de ayuda.
	 * @param v
	 */
	public void onClickImgBtnAyuda(View v)
	{
		UIUtils.showAlert(this, 
				getResources().getString(R.string.como_funciona),
				getResources().getString(R.string.mensaje_como_funciona));
	}
	
	/**
	 * Evento click botón de refrescar.
	 * @param v
	 */
	public void onClickImgBtnRefrescar(View v)
	{
		if (mUser != null) {

			// The spinner shown here is hidden by LeerAgendaContactosTask when the sync finishes.
			setSupportProgressBarIndeterminateVisibility(true);
			
			sincronizarContactos(mUser.getId());
			
		} else {
			UIUtils.redirectoToLogin(this);
		}
	}
	
	/**
	 * Sincroniza el listado de contactos del dispositivo con la BD.
	 * @param userId
	 */
	private void sincronizarContactos(long userId)
	{
		// The bundle is created lazily on the first load or refresh; any earlier task reference is
		// overwritten by the new task.
		if (mAgendaBundle == null) {
			
			mAgendaBundle = new AgendaBundle();
		}
		
		mAgendaBundle.setLeerAgendaTask(new LeerAgendaContactosTask(this));
		// The user id travels as a string because the task's parameter type is String;
		// doInBackground parses it back.
		mAgendaBundle.getLeerAgendaTask().execute(String.valueOf(userId));
	}

	/**
	 * Obtiene el listado de contactos de la BD.
	 * @param userId
	 */
	private void obtenerContactos(long userId)
	{
		if (mAgendaBundle == null) {

			mAgendaBundle = new AgendaBundle();
		}
		
		mAgendaBundle.setObtenerContactosTask(new ObtenerContactosGeotaxiTask(this));
		mAgendaBundle.getObtenerContactosTask().execute(String.valueOf(userId));
	}
	
	/**
	 * Establece la lista de contactos.
	 * @param lstContactos
	 */
	private void setListaContactos(List<Contact> lstContactos)
	{
		// A null list from the service becomes an empty one, so the adapter and the empty view
		// still work.
		if (lstContactos == null) {
			lstContactos = new ArrayList<Contact>();
		}
			
		// The list is also stored in the bundle so a rotation can rebuild the screen without
		// reloading, and clearing the task reference marks the load as finished.
		mLstContacts = lstContactos;
		
		// Removemos la referencia a la tarea.
		mAgendaBundle.setObtenerContactosTask(null);
		// guardamos el listado de contactos.
		mAgendaBundle.setLstContactos(lstContactos);
		
		ListView lvContactos = (ListView) findViewById(R.id.lvAgenda);
		
		mAdapter = new ContactAdapter(this, 
				R.layout.row_contacto, 
				mLstContacts);
		
		// With an empty list the ListView shows the empty view instead of rows.
		lvContactos.setEmptyView(findViewById(R.id.empty));
		lvContactos.setAdapter(mAdapter);
		
		EditText edtFiltrar = (EditText) findViewById(R.id.edtFiltrar);
		// Every text change hands the full current text of the filter box to the adapter's filter.
		edtFiltrar.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				
				mAdapter.getFilter().filter(s);
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Error id 0 installs the returned list; 1, -1 and a null response all show the same general
	 * error alert; any other id does nothing.
	 */
	private void executeObtenerContactosResult(GeotaxiService.AgendaResponse response)
	{
		// La tarea termino con cualquier respuesta; una rotacion posterior no la vuelve a enlazar.
		mAgendaBundle.setObtenerContactosTask(null);
		
		if (response == null) {
			UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), getResources().getString(R.string.mensaje_error_general));
		}
		else 
		{
			switch (response.getErrorId()) 
			{
				case 0:	
					// Establecemos el listado de contactos
					setListaContactos(response.getLstContactos());	
					break;
					
				case 1:		
					UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), getResources().getString(R.string.mensaje_error_general));	
					break;
					
				case -1:	
					UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), getResources().getString(R.string.mensaje_error_general));	
					break;
			}
		}
	}
	
	/**
	 * Clase wrapper para la persistencia de la actividad.
	 */
	private class AgendaBundle implements LogoutTaskHolder
	{
		private LeerAgendaContactosTask leerAgendaTask;
		private ObtenerContactosGeotaxiTask obtenerContactosTask;
		private List<Contact> lstContactos;
		/**
		 * Holds whatever BaseActivity.onRetainNonConfigurationInstance returned;
		 * BaseActivity.onCreate reads it back through getLogoutTask.
		 */
		private Object logoutTask;

		public Object getLogoutTask()
		{
			return logoutTask;
		}

		public void setLogoutTask(Object logoutTask)
		{
			this.logoutTask = logoutTask;
		}

		public List<Contact> getLstContactos()
		{
			return lstContactos;
		}

		public void setLstContactos(List<Contact> lstContactos)
		{
			this.lstContactos = lstContactos;
		}

		public ObtenerContactosGeotaxiTask getObtenerContactosTask()
		{
			return obtenerContactosTask;
		}

		public void setObtenerContactosTask(ObtenerContactosGeotaxiTask obtenerContactosTask)
		{
			this.obtenerContactosTask = obtenerContactosTask;
		}

		public LeerAgendaContactosTask getLeerAgendaTask()
		{
			return leerAgendaTask;
		}

		public void setLeerAgendaTask(LeerAgendaContactosTask leerAgendaTask)
		{
			this.leerAgendaTask = leerAgendaTask;
		}

	}

	/**
	 * Servicio encargador de sincronizar la agenda del telefono con la BD.
	 */
	private class LeerAgendaContactosTask extends AsyncTask<String, Void, BaseService.CommonResponse>
	{
		/**
		 * Set by attach and cleared by detach; onPostExecute skips its work while this is null.
		 */
		private AgendaActivity activity;
		/**
		 * Written in doInBackground and read in onPostExecute; if the id passed in was 0,
		 * onPostExecute does nothing.
		 */
		private long userId;

		public LeerAgendaContactosTask(AgendaActivity activity)
		{
			attach(activity);
		}

		@Override
		protected BaseService.CommonResponse doInBackground(String... params)
		{
			// -----------------------------------------------------------------------------------
			// Leemos los datos de entrada.
			// -----------------------------------------------------------------------------------
			userId = Long.parseLong(params[0]);

			// -----------------------------------------------------------------------------------
			// Recopilamos los telefonos de la agenda del dispositivo.
			// -----------------------------------------------------------------------------------
			List<Contact> lstContactos = Util.obtenerTelefonosContactos(getApplicationContext());
			
			// -----------------------------------------------------------------------------------
			// Realizamos la sincronizacion con la BD.
			// -----------------------------------------------------------------------------------
			GeotaxiService geotaxiService = new GeotaxiService();
			// The phone's contacts are read on the background thread, then sent together with the
			// user id to the service in a single call.
			return geotaxiService.sincronizarAgenda(userId, lstContactos);
		}

		@Override
		protected void onPostExecute(BaseService.CommonResponse result)
		{
			// The sync result is not inspected; whatever it returns, the list is reloaded from the
			// service so each contact carries its stored memo and rating.
			if (activity == null || userId == 0) {
				return;
			}

			// Obtenemos los contactos para adicionar los datos extra del geotaxi. (memo & calificacion)
			activity.obtenerContactos(userId);
			
			// Hides the spinner that onClickImgBtnRefrescar showed; because the class is not
			// static, this call goes to the activity that created the task.
			setSupportProgressBarIndeterminateVisibility(false);
		}

		void attach(AgendaActivity activity)
		{
			this.activity = activity;
		}

		void detach()
		{
			activity = null;
		}
	}

	/**
	 * Tarea para obtener el listado de contactos de geotaxi.
	 */
	static class ObtenerContactosGeotaxiTask extends AsyncTask<String, Void, GeotaxiService.AgendaResponse>
	{
		/**
		 * Because the class is static, its only link to a screen is this field. detach clears it
		 * across a rotation, and attach from the next onCreate sets it again.
		 */
		private AgendaActivity activity = null;

		public ObtenerContactosGeotaxiTask(AgendaActivity activity)
		{
			attach(activity);
		}

		@Override
		protected GeotaxiService.AgendaResponse doInBackground(String... params)
		{
			long userId = Long.parseLong(params[0]);

			// Obtenemos los datos del webservice.
			GeotaxiService geotaxiService = new GeotaxiService();
			// Runs off the main thread, after the id string has been parsed back to a long.
			return geotaxiService.obtenerContactosAgenda(userId);
		}

		@Override
		protected void onPostExecute(GeotaxiService.AgendaResponse response)
		{
			// A result that arrives while the task is detached is not delivered to any screen.
			if (activity != null) {

				activity.executeObtenerContactosResult(response);
				
				// Ocultamos el mensaje de carga.
				UIUtils.hideLoadingMessage(activity);
			}
		}

		void detach()
		{
			activity = null;
		}

		void attach(AgendaActivity activity)
		{
			this.activity = activity;
		}

	}
}
