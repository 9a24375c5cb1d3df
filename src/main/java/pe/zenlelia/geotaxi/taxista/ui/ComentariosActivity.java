/*
 * Shows the comments for the user's first unit in a list. On a fresh start, obtenerComentarios
 * runs ObtenerComentariosTask, which calls GeotaxiService.obtenerComentariosUnidad with the
 * default limit and offset. The response goes to executeObtenerComentariosResult, which fills the
 * ListView through setListadoComentario. ComentariosBundle holds the pending task and the loaded
 * list and is handed across rotations. A recreated activity therefore reattaches or redraws
 * instead of fetching again.
 */
package pe.zenlelia.geotaxi.taxista.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pe.zenlelia.geotaxi.taxista.R;
import pe.zenlelia.geotaxi.taxista.adapter.ComentarioAdapter;
import pe.zenlelia.geotaxi.taxista.model.Comment;
import pe.zenlelia.geotaxi.taxista.model.Unit;
import pe.zenlelia.geotaxi.taxista.service.GeotaxiService;
import pe.zenlelia.geotaxi.taxista.util.Constantes;
import pe.zenlelia.geotaxi.taxista.util.UIUtils;

public class ComentariosActivity extends BaseFragmentActivity {

	/**
	 * Null until a fetch starts or a bundle is restored. Its task is non-null only while a fetch
	 * is pending.
	 */
	private ComentariosBundle mComentariosBundle = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comentarios);
		getSupportActionBar().setIcon(R.drawable.ic_logo);
		getSupportActionBar().setTitle("");
		
		mComentariosBundle = (ComentariosBundle) getLastCustomNonConfigurationInstance();
		
		// A restored bundle makes no new request: a pending task is reattached with the loading
		// message shown again, and a saved list is redrawn.
		if (mComentariosBundle != null) {
			if (mComentariosBundle.getObtenerComentariosTask() != null) {
				UIUtils.setLoadingMessage(this, getResources().getString(R.string.cargando));
				mComentariosBundle.getObtenerComentariosTask().attach(this);
			}		
			
			if (mComentariosBundle.getLstComentarios() != null) {
				setListadoComentario(mComentariosBundle.getLstComentarios());
			}
		} else {
			// Only the first creation fetches from the service.
			obtenerComentarios();
		}		
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Detaching keeps the pending task from calling into the activity being destroyed.
		if (mComentariosBundle != null && mComentariosBundle.getObtenerComentariosTask() != null) {
			mComentariosBundle.getObtenerComentariosTask().detach();
		}
		return mComentariosBundle;
	}	
	
	private void obtenerComentarios() {
		if (mUser != null) {
			UIUtils.setLoadingMessage(this, getResources().getString(R.string.cargando));
			// Only the first unit is used, so getLstUnits must hold at least one entry.
			Unit unit = mUser.getLstUnits().get(0);
			mComentariosBundle = new ComentariosBundle();
			mComentariosBundle.setObtenerComentariosTask(new ObtenerComentariosTask(this));
			// Parameters are positional (unit id, limit, offset) and are parsed back in
			// doInBackground.
			mComentariosBundle.getObtenerComentariosTask().execute(new String[] {String.valueOf(unit.getId()), String.valueOf(Constantes.Pagination.LIMIT_DEFAULT_COMENTARIO), String.valueOf(Constantes.Pagination.OFFSET_DEFAULT)});
		} else {
			UIUtils.redirectoToLogin(this);
		}
	}
	
	private void setListadoComentario(List<Comment> lstComentario) {	
		// A null list becomes empty, so the adapter still gets a list and the empty view appears.
		if (lstComentario == null) {
			lstComentario = new ArrayList<Comment>();
		}
		
		ListView lvComentario = (ListView) findViewById(R.id.lvComentarios);
		ComentarioAdapter adapter = new ComentarioAdapter(this, R.layout.row_comentario, lstComentario);		
		lvComentario.setEmptyView(findViewById(R.id.empty));
		lvComentario.setAdapter(adapter);
		
		// Saves the list for the next rotation and clears the task, since the fetch is over.
		mComentariosBundle.setLstComentarios(lstComentario);
		mComentariosBundle.setObtenerComentariosTask(null);
	}	
	
	private void executeObtenerComentariosResult(GeotaxiService.CommentResponse response) {
		// The task has finished whatever the answer, so a later rotation does not reattach it.
		mComentariosBundle.setObtenerComentariosTask(null);
		if (response == null) {
			UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), getResources().getString(R.string.mensaje_error_general));
		} else {
			// ErrorIds -1 and 1 show the general error, as a null response does. An errorId of 0
			// shows the list. Other values change nothing on screen.
			switch (response.getErrorId()) {
				case -1:
				case 1:
					UIUtils.showAlert(this, getResources().getString(R.string.titulo_error_general), getResources().getString(R.string.mensaje_error_general));
					break;
				case 0:
					List<Comment> lstComentario = response.getLstComment();
					setListadoComentario(lstComentario);
					break;
			}		
		}			
	}
	
	/**
	 * Plain holder passed through onRetainCustomNonConfigurationInstance; both fields start null.
	 */
	static class ComentariosBundle {
		
		private ObtenerComentariosTask obtenerComentariosTask = null;
		private List<Comment> lstComentarios = null;
		
		public ObtenerComentariosTask getObtenerComentariosTask() {
			return obtenerComentariosTask;
		}
		
		public void setObtenerComentariosTask(
				ObtenerComentariosTask obtenerComentariosTask) {
			this.obtenerComentariosTask = obtenerComentariosTask;
		}
		
		public List<Comment> getLstComentarios() {
			return lstComentarios;
		}
		
		public void setLstComentarios(List<Comment> lstComentarios) {
			this.lstComentarios = lstComentarios;
		}	
	}	
	
	/**
	 * Static, so its only tie to the activity is the field that attach and detach set.
	 */
	static class ObtenerComentariosTask extends AsyncTask<String, Void, GeotaxiService.CommentResponse> {

		private ComentariosActivity activity = null;
		
		public ObtenerComentariosTask(ComentariosActivity activity) {						
			attach(activity);
		}
		
		@Override
		protected GeotaxiService.CommentResponse doInBackground(String... params) {
			long unitId = Long.parseLong(params[0]);
			int limit = Integer.parseInt(params[1]);
			int offset = Integer.parseInt(params[2]);
			GeotaxiService geotaxiService = new GeotaxiService();
			return geotaxiService.obtenerComentariosUnidad(unitId, limit, offset);
		}
		
		@Override
		protected void onPostExecute(GeotaxiService.CommentResponse result) {
			// Hides the loading message after the result is handled. It does nothing while
			// detached or while the activity is finishing.
			if (activity != null && !activity.isFinishing()) {
				activity.executeObtenerComentariosResult(result);
				UIUtils.hideLoadingMessage(activity);
			}			
		}
		
		void detach() {
	    	activity = null;
	    }
		
		void attach(ComentariosActivity activity) {
	    	this.activity = activity;
	    }		
	}
}
