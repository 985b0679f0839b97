/*
 * Registers and authorizes the device against a remote service, keyed by the SIM's subscriber ID.
 * CheckAuth authorizes at once when a stored registration id exists and was saved with the same
 * subscriber ID. Otherwise it shows a dialog where the user requests a code by phone number and
 * then registers with it. Each request's result comes back through uiHandler, which saves state to
 * preferences, moves on to the next step and finally reports through the Callback.
 */
package com.dorvaza.network;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorvaza.contentframe.PEMHelper;
import com.dorvaza.contentframe.PEMPreferences;
import com.dorvaza.entity.CtAuthorizeEntity;
import com.dorvaza.entity.CtRegisterEntity;
import com.dorvaza.entity.CtSendCodeEntity;
import com.dorvaza.pem.R;

public class CTAuthorize {
	/**
	 * authorized fires for each authorize result that arrives while the progress dialog is
	 * showing, and carries the server's entity either way; cancelAuth fires when the user backs
	 * out of either dialog.
	 */
	public interface Callback{
		void authorized(boolean sucessful, CtAuthorizeEntity entity);
		void cancelAuth();
	}
	/**
	 * Message what codes; each one picks the handler case that reads the matching entity type from
	 * msg.obj.
	 */
	private static final int GETCODE=1;
	private static final int REGISTER=2;
	private static final int AUTHORIZE=3;
	private EditText ephone;
	private EditText ecode;
	private Button bgetcode;
	private Button breg;
	private Button bgetmms;
	private Context context;
	private AlertDialog regDialog;
	private ProgressDialog authDialog;
	private Callback callback;
	/**
	 * Subscriber ID, read once at construction; it may be null, and then CheckAuth always shows
	 * the registration dialog.
	 */
	private String IMSI;
	public CTAuthorize(Context context, Callback callback){
		this.context = context;
		this.callback = callback;
		TelephonyManager iPhoneManager=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		IMSI=iPhoneManager.getSubscriberId();
	}
	public void CheckAuth(){
		PEMPreferences preferences = PEMPreferences.getInstence(context);
		if(preferences.getCTAuthRegId()!=-1&&IMSI!=null&&IMSI.equals(preferences.getCTAuthRegIMSI())){
			authorize(String.valueOf(preferences.getCTAuthRegId()), IMSI);
		}else{
			regDialog=creatRegDialog();
			regDialog.show();
		}
	}
	 /**
	  * Builds a new dialog on each call and rebinds the view fields to its views, so the button
	  * handlers always read the latest inputs. Back and outside touches cannot cancel it; only the
	  * negative button closes it, and that button reports cancelAuth.
	  */
	 private AlertDialog creatRegDialog(){
			AlertDialog.Builder builder=new AlertDialog.Builder(context);
			View v = LayoutInflater.from(context).inflate(R.layout.telcomreg, null);
			builder.setView(v);
			builder.setTitle("请注册");
			builder.setCancelable(false);
			ephone = (EditText)v.findViewById(R.id.phonenumber);
			ecode = (EditText)v.findViewById(R.id.regcode);
			bgetcode = (Button)v.findViewById(R.id.getcode);
			breg = (Button)v.findViewById(R.id.regphone);
			bgetmms= (Button)v.findViewById(R.id.getmms);
			bgetmms.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showMMSViewByIntentFilter();
				}
			});
			bgetcode.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getCode(ephone.getText().toString(), IMSI);
				}
			});
			breg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A Sid is stored only by a successful code request, so an empty value means
					// no code has been requested yet. The code is uppercased before sending, so
					// the case the user types does not matter.
					String sid = PEMPreferences.getInstence(context).getCTAuthRegSid();
					if(sid.equals("")){
						PEMHelper.showMessage("请重新获取验证码", context);
					}else{
						register(IMSI, ecode.getText().toString().toUpperCase(), sid);
					}
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					callback.cancelAuth();
				}
			});
			return builder.create();
		}
	/**
	 * Because the dialog is not cancelable, Back is handled in the key listener, which closes the
	 * dialog and reports cancelAuth; returning false leaves the key event unconsumed.
	 */
	private ProgressDialog creatAuthDialog(){
		ProgressDialog dialog=new ProgressDialog(context);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.setTitle("验证中");
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					dialog.dismiss();
					callback.cancelAuth();
				}
				return false;
			}
		});
		return dialog;
	}
	 private void showMMSViewByIntentFilter() {
	        Intent intent = new Intent();
	        intent.setAction(Intent.ACTION_MAIN);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        intent.setType("vnd.android-dir/mms-sms");
	        context.startActivity(intent);
	    }
	private Handler uiHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GETCODE:
				CtSendCodeEntity sendCodeEntity;
				sendCodeEntity = (CtSendCodeEntity)msg.obj;
				if(sendCodeEntity.errno==0){
					PEMPreferences.getInstence(context).setCTAuthRegSid(sendCodeEntity.Sid);
					PEMHelper.showMessage("验证码获取成功，请查看您的短信", context);
				}
				else
					PEMHelper.showMessage(sendCodeEntity.output, context);
				break;
			case REGISTER:
				CtRegisterEntity regEntity = (CtRegisterEntity)msg.obj;
				if(regEntity.errno==0){
					String id=regEntity.Id;
					PEMPreferences preferences = PEMPreferences.getInstence(context);
					// Saving the id together with the current subscriber ID lets the next
					// CheckAuth skip registration; Id must parse as an int, and -1 is the value
					// CheckAuth treats as unregistered.
					preferences.setCTAuthRegId(Integer.parseInt(id));
					preferences.setCTAuthRegIMSI(IMSI);
					PEMHelper.showMessage("注册成功", context);
					regDialog.dismiss();
					authorize(id, IMSI);
				}else{
					PEMHelper.showMessage(regEntity.output, context);
				}
				break;
			case AUTHORIZE:
				// Back has closed the dialog and told the callback already.
				if(!authDialog.isShowing())
					break;
				authDialog.dismiss();
				CtAuthorizeEntity aEntity=(CtAuthorizeEntity)msg.obj;
				if(aEntity.errno==0){
					callback.authorized(true,aEntity);
				}else{
					callback.authorized(false,aEntity);
					// A refused authorization sends the user back to registration with a fresh
					// dialog.
					regDialog=creatRegDialog();
					regDialog.show();
				}
				break;
			default:
				break;
			}
		}
		
	};
	/**
	 * All three request methods follow the same pattern: the message's what picks the handler
	 * case, obj carries the request entity, and each call uses a new APICaller and CtNetLoader.
	 */
	public void getCode(String phoneNumber, String IMSI){
		Message m = uiHandler.obtainMessage(GETCODE);
		CtSendCodeEntity entity = new CtSendCodeEntity(phoneNumber, IMSI);
		m.obj=entity;
		APICaller caller = new APICaller(new CtNetLoader());
		caller.execute(m);
	}
	public void register(String iMSI,String code,String sid){
		Message m = uiHandler.obtainMessage(REGISTER);
		CtRegisterEntity entity = new CtRegisterEntity(iMSI, code, sid);
		m.obj=entity;
		APICaller caller = new APICaller(new CtNetLoader());
		caller.execute(m);
	}
	public void authorize(String id,String iMSI){
		authDialog=creatAuthDialog();
		authDialog.show();
		Message m = uiHandler.obtainMessage(AUTHORIZE);
		CtAuthorizeEntity entity =  new CtAuthorizeEntity(id, iMSI);
		m.obj=entity;
		APICaller caller = new APICaller(new CtNetLoader());
		caller.execute(m);
	}
}
