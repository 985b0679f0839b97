/*
 * Runs the login screen, which signs a user in through one of two flows and then opens the next
 * screen. At startup it reads back the last saved form values and the activation state, then sends
 * itself messages that may end in an automatic login. The Canceled flag is shared by the buttons,
 * the progress dialog and every reply handler: it is false only while an attempt is running. That
 * lets a cancelled attempt's late replies be dropped. Platform 1 uses a two-step session request.
 * Any other value uses the SDK caller. The form history and the APN settings are kept in
 * PEMPreferences.
 */
package com.dorvaza.pem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvaza.contentframe.PEMPreferences;
import com.dorvaza.entity.DirInfo;
import com.dorvaza.entity.LoginEntity;
import com.dorvaza.entity.RegCodeEntity;
import com.dorvaza.entity.SidEntity;
import com.dorvaza.network.APICaller;
import com.dorvaza.network.APNUnit;
import com.dorvaza.network.BaseSDKCaller;
import com.dorvaza.network.INetOperation;
import com.dorvaza.network.NetOperationLoader;
import com.dorvaza.network.NetSDKCaller;
import com.dorvaza.network.SDKRuner;
import com.dorvaza.network.SingleSDKCaller;
import com.dorvaza.network.StateCode;
import com.dorvaza.player.PlayerLoader;
import com.dorvaza.ui.Skin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity
{
	/**
	 * Option menu item ids. SHIFT_ID is placed alone in group 1, so onPrepareOptionsMenu can hide
	 * or show it as a group.
	 */
	public static final int SRC_ID=Menu.FIRST;
	public static final int HELP_ID=Menu.FIRST+1;
	public static final int ABOUT_ID=Menu.FIRST+2;
	public static final int SHIFT_ID=Menu.FIRST+3;
	public static final int vpdn_ID=Menu.FIRST+4;
	private Button b_login,b_test;
	private Skin skin;
	private ProgressDialog pd;
	/**
	 * True while no login is running. Both buttons start a login only when it is true, and every
	 * end of an attempt (success, error, user cancel, APN timeout) sets it back to true.
	 */
	private boolean Canceled=true;
	/**
	 * SDK caller of the current non-platform login. The reply handler in onSingleLogin reads this
	 * field to call quit().
	 */
	private BaseSDKCaller caller;
	private PEMPreferences preferences;
	AlertDialog alertDialog;
	private static final String pText="平台版";
	private static final String sText="标准版";
	TextView descript;
	Button keybok,keybc;
	private CheckBox cb_remember,cb_autologin;
	private AutoCompleteTextView act_uri,act_username,act_openuri;
	private EditText et_password;
	private UserBaseInfo mUserBaseInfo;
	private List<String>urilist;
	private ArrayList<String>usernames;
	private List<UserLoginInfo>userlist;
	private List<String>openurilist;
	/**
	 * Edition in use: 1 selects the session-based network login and the pText skin, and any other
	 * value selects the SDK login and sText.
	 */
	private int platform;
	/**
	 * Private what codes for loginHandler. At startup they run as a chain: Acitive, then
	 * CTAuthorize once activation is settled, then AutoLogin.
	 */
	private static final int AutoLogin=8385147;
	private static final int Acitive=8385148;
	private static final int CTAuthorize=8385149;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Window w=getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		w.requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		preferences=PEMPreferences.getInstence(this);
		// The Application object is cast to UserBaseInfo. It holds the credentials, the network
		// loader and the modules that the login flows and later screens share.
		mUserBaseInfo=(UserBaseInfo)getApplication();
		b_login=(Button)this.findViewById(R.id.login);
		act_uri=(AutoCompleteTextView)this.findViewById(R.id.act_uri);
		act_username=(AutoCompleteTextView)this.findViewById(R.id.ACT_username);
		et_password=(EditText)this.findViewById(R.id.ET_password);
		cb_remember=(CheckBox)this.findViewById(R.id.cb_remember);
		cb_autologin=(CheckBox)this.findViewById(R.id.autologin);
		b_test=(Button)this.findViewById(R.id.test);
		
		// The test button fills in fixed demo credentials and marks the session as a test. It
		// leaves the form and the saved history untouched.
		b_test.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if(Canceled)
				{
					mUserBaseInfo.isTest=true;
					mUserBaseInfo.userInfo.setUrl("m.demo-server.example");
					mUserBaseInfo.userInfo.setName("demo");
					mUserBaseInfo.userInfo.setPwd("DEMO_PASSWORD");
					startLogin();
				}
			}
			});
		pd=new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage("登陆中，请稍候..");
		// Cancelling drops any pending APN connectivity poll (what 2). Replies already in flight
		// are ignored because Canceled is now true.
		pd.setButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Canceled=true;
				if(apnhander!=null)
					apnhander.removeMessages(2);
				pd.dismiss();
			}
		});
		b_login.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(Canceled)
				{
					mUserBaseInfo.isTest=false;
					mUserBaseInfo.userInfo.setUrl(act_uri.getText().toString());
					mUserBaseInfo.userInfo.setName(act_username.getText().toString());
					mUserBaseInfo.userInfo.setPwd(et_password.getText().toString());
					// Order matters here. saveInfo records the form first, then getInfo reloads
					// the lists from preferences and setAutoComplete rebuilds the dropdowns, so
					// the entry is kept even if the login then fails.
					saveInfo();
					getInfo();
					setAutoComplete();
					startLogin();
				}
			}
		});
		// Restores the last saved form. The keys are read in order, so a missing key or text that
		// fails to parse stops at that point: earlier fields stay filled and the rest keep their
		// defaults.
		String now=getInfo();
		try
		{
			JSONObject jsonObject=new JSONObject(now);
			act_uri.setText(jsonObject.getString("uri"));
			act_username.setText(jsonObject.getString("name"));
			boolean rb=jsonObject.getBoolean("remember");
			// The password is restored only when "remember" was saved as true. saveInfo stores an
			// empty pwd otherwise.
			if(rb)et_password.setText(jsonObject.getString("pwd"));
			cb_remember.setChecked(rb);
			cb_autologin.setChecked(jsonObject.getBoolean("auto"));
		}
		catch (JSONException e)
		{
		}
		platform=getPlatform();
		setSkin();
		setAutoComplete();
		// Starts the activation check. Going through the handler runs it after onCreate returns.
		loginHandler.sendEmptyMessage(Acitive);
	}
	
	/**
	 * With k false (startup), a stored activation code skips the dialog and moves on to
	 * CTAuthorize. With k true (menu) the key dialog is always shown.
	 */
	private void checkActive(final boolean k)
	{
			if(!k&&preferences.getActiveCode()!=null)
				loginHandler.sendEmptyMessage(CTAuthorize);
			else
			{
				LinearLayout keyview=(LinearLayout) LayoutInflater.from(this).inflate(R.layout.comfirmkey, null);
				final EditText mKEY=(EditText)keyview.findViewById(R.id.keyfield);
				descript=(TextView)keyview.findViewById(R.id.inputkeystr);
				keybok=(Button)keyview.findViewById(R.id.keybok);
				keybc=(Button)keyview.findViewById(R.id.keybc);
				descript.setText(R.string.inputkey);
				// Skipping activation at startup locks the address field to the demo host and
				// still continues the login chain. From the menu it only closes the dialog.
				keybc.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						if(!k)
						{
							act_uri.setText("m.demo-server.example");
							act_uri.setEnabled(false);
							act_uri.setFocusable(false);
							loginHandler.sendEmptyMessage(CTAuthorize);
						}
						alertDialog.dismiss();
					}
				});
				// The OK button does not close the dialog itself. Case 8 of loginHandler closes it
				// once the key is accepted, and on failure it stays open with the error shown in
				// descript.
				keybok.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v)
					{
						checkKEY(mKEY.getText().toString());
					}
				});
				alertDialog=new Builder(this)
						.setView(keyview)
						.setTitle(R.string.key)
						.setCancelable(false)
						.show();
			}
	}
	@Override
	protected void onDestroy()
	{
		if(preferences.getApnEnable())APNUnit.disableAPN(this, preferences.getApnid());
		super.onDestroy();
	}
	private void setSkin()
	{
		String t;
		if(platform==1)
		{
			t=pText;
		}
		else
			t=sText;
		skin=Skin.getSkin(platform);
		ImageView iv=(ImageView)this.findViewById(R.id.mainbackground);
		iv.setImageResource(skin.mBaseBackGround);
		ImageView ivname=(ImageView)this.findViewById(R.id.mainname);
		ivname.setImageResource(skin.mLoginLogo);
		Toast.makeText(Login.this, "当前为："+t, Toast.LENGTH_SHORT).show();
	}
/**
 * Receives the replies from the network callers and the startup chain messages, all on the UI
 * thread.
 */
private    Handler loginHandler = new Handler()
{
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			// Step one of a platform login. A zero errno passes the returned rand on to login().
			// The replies of a login the user has cancelled are dropped.
			case INetOperation.GETSID:
				if(Canceled)break;
				SidEntity entity=(SidEntity)msg.obj;
				if(entity.errno==0)login(entity.rand);
				else
				{
					Canceled=true;
					pd.dismiss();
					entity.printError(Login.this);
				}
				break;
			// Canceled is set before errno is checked, so this reply ends the attempt whether it
			// succeeds or fails. On success startHome dismisses the progress dialog.
			case INetOperation.LOGIN:
				if(Canceled)break;
				LoginEntity loginEntity=(LoginEntity)msg.obj;
				Canceled=true;
				if(loginEntity.errno==0)
				{
					loginEntity.modules.name=Login.this.getText(R.string.softwarename).toString();
					mUserBaseInfo.setModules(loginEntity.modules);
					startHome();
				}
				else
				{
					pd.dismiss();
					loginEntity.printError(Login.this);
				}
				break;
				// Reply to checkKEY. The effective platform is clamped to 1 while the raw
				// registered value is stored too. For example a registered 2 gives platform 1, and
				// onPrepareOptionsMenu shows the edition switch only when the registered value is
				// 2.
				case 8:
					RegCodeEntity entity2 = (RegCodeEntity) msg.obj;
					if (entity2.errno == 0)
					{
						platform = Math.min(entity2.platform, 1);
						preferences.setRegPlatform(entity2.platform);
						preferences.setPlatform(platform);
						preferences.setActiveCode(entity2.code);
						preferences.setActiveTime(java.lang.System.currentTimeMillis());
						setSkin();
						alertDialog.dismiss();
						act_uri.setEnabled(true);
						act_uri.setFocusableInTouchMode(true);
						act_uri.requestFocus();
						act_uri.setText("");
						// Once the key is accepted, the address field is unlocked and cleared, and
						// the startup chain continues toward auto-login.
						loginHandler.sendEmptyMessage(CTAuthorize);
					} else
					{
						// Errno 404 shows the server's own output and asks for another code. Any
						// other error shows the number.
						if (entity2.errno == 404)
						{
							descript.setText(entity2.output + ",请更换激活码");
						} else
						{
							descript.setText("网络错误" + entity2.errno);
						}
					}
					break;
				// Uses whatever the form holds now and does not save it. It does nothing unless
				// the auto-login box is checked.
				case AutoLogin:
					if (cb_autologin.isChecked()) {
						mUserBaseInfo.isTest = false;
						mUserBaseInfo.userInfo.setUrl(act_uri.getText().toString());
						mUserBaseInfo.userInfo.setName(act_username.getText().toString());
						mUserBaseInfo.userInfo.setPwd(et_password.getText().toString());
						startLogin();
					}
					break;
				case Acitive:
					checkActive(false);
					break;
				case CTAuthorize:
					loginHandler.sendEmptyMessage(AutoLogin);
					break;
			default:
				break;
		}
	}
};
/**
 * Poll handler of the current APN attempt. It is kept in a field so that cancelling can remove its
 * pending messages.
 */
Handler apnhander;
/**
 * Null until enableVPDN returns a non-negative id. While it is set, startLogin skips APN setup.
 * Saving the APN dialog resets it to null.
 */
private String apnid=null;
private void getsid()
{
	// Resets the loader's cookie state before asking for a new session id. The sid reply then
	// continues in case GETSID.
	mUserBaseInfo.mNetOperationLoader.resetCookie();
	Message getsid=Message.obtain(loginHandler, INetOperation.GETSID);
	APICaller caller=new  APICaller(mUserBaseInfo.mNetOperationLoader);
	SidEntity entity=new SidEntity();
	getsid.obj=entity;
	caller.execute(getsid);
}
private void login(String rand)
{
	Message login=Message.obtain(loginHandler, INetOperation.LOGIN);
	LoginEntity entity=new LoginEntity();
	entity.username=mUserBaseInfo.userInfo.getName();
	entity.rand=rand;
	entity.password=mUserBaseInfo.userInfo.getPwd();
	login.obj=entity;
	APICaller caller=new  APICaller(mUserBaseInfo.mNetOperationLoader);
	caller.execute(login);
}
/**
 * Returns true as soon as any reported network is CONNECTED. It returns false when the service is
 * missing, the array is null or nothing is connected.
 */
public boolean isNetworkAvailable() 
{
    Context context = getApplicationContext();
    // 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
    ConnectivityManager connectivity = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivity == null) {
        return false;
    } else {
        // 获取网络连接管理的对象
        NetworkInfo[] info = connectivity.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
    }
    return false;
}


private void startLogin()
{
	// The attempt is marked as running before any check. Each early exit below must set Canceled
	// back to true.
	Canceled=false;
	if(mUserBaseInfo.userInfo.getUrl()==null)
	{
		Canceled=true;
		Toast.makeText(Login.this, "请输入正确的地址", Toast.LENGTH_SHORT).show();
	}
	else
	{
		pd.show();
		// APN setup runs only when it is enabled and no APN id is held from an earlier attempt.
		if(preferences.getApnEnable()&&(apnid==null))
		{
		// enable the APN, then poll connectivity every 200 ms before logging in
		apnhander=new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				if(msg.what==1)
				{
					enableAPN();
					apnhander.sendEmptyMessage(2);
				}
				else if(msg.what==2)
				{
					boolean flag=isNetworkAvailable();
					if(!flag)
					{
						// The first poll carries arg1 0, and each retry adds one after 200 ms. The
						// attempt fails at arg1 51, that is after 52 checks and 51 waits, about
						// 10.2 seconds.
						if(msg.arg1>50)
						{
							pd.dismiss();
							Canceled=true;
							Toast.makeText(Login.this, "APN连接失败，请检查您的输入", Toast.LENGTH_SHORT).show();
							return;
						}
						Message m=apnhander.obtainMessage(2, msg.arg1+1, 0);
						apnhander.sendMessageDelayed(m,200);
					}
					else
					_startLogin();
				}
			}
		};
		apnhander.sendEmptyMessage(1);
		}
		else
			_startLogin();
	}
}
private void _startLogin()
{
	// Clears the session state, then records which caller class the chosen flow uses, before that
	// flow starts.
	mUserBaseInfo.reset();
	if(platform==1)
	{
		mUserBaseInfo.setLoginCaller(NetSDKCaller.class);
		onNetLogin();
	}
	else
	{
		mUserBaseInfo.setLoginCaller(SingleSDKCaller.class);
		onSingleLogin();
	}
}
private void enableAPN()
{
	if(preferences.getApnEnable()&&(apnid==null))
	{
		
		String apn=preferences.getApnname();
		String username,password;
		// The APN can reuse the login name and password, or take its own stored pair.
		if(preferences.getApnApnAsPemUser())
		{
			username=mUserBaseInfo.userInfo.getName();
			password=mUserBaseInfo.userInfo.getPwd();
		}
		else
		{
			username=preferences.getApnusername();
			password=preferences.getApnpassword();
		}
		// A negative id means enabling failed. apnid then stays null, and the next login tries
		// again.
		int id=APNUnit.enableVPDN(this, apn, username, password);
		if(id>=0)
		{
			apnid=String.valueOf(id);
			preferences.setApnid(apnid);
		}
		else
			apnid=null;
	}
}
private void onNetLogin()
{
	// A fresh loader is built for each platform login from the URL as typed.
	mUserBaseInfo.mNetOperationLoader=new NetOperationLoader(mUserBaseInfo.userInfo.getUrl());
	getsid();
}
private void onSingleLogin()
{
	// Accepts "host" or "host:port". The port must be a number from 0 to 65535, so "h:40000"
	// passes and "h:70000" or "h:-1" is rejected. More than one colon is rejected.
	String u[]=mUserBaseInfo.userInfo.getUrl().split(":");
	if(u.length==2)
	{
		try
		{
			UserLoginInfo.toPort(u[1]);
		}
		catch (Exception e)
		{
		Toast.makeText(Login.this, "请输入正确的地址", Toast.LENGTH_SHORT).show();
		pd.dismiss();
		Canceled=true;
		return;
		}
	}
	else if(u.length!=1)
	{
	Toast.makeText(Login.this, "请输入正确的地址", Toast.LENGTH_SHORT).show();
	pd.dismiss();
	Canceled=true;
	return;
	}
	Handler handler=new Handler()
	{
		public void handleMessage(Message msg)
		{
			
			// The SDK's login result comes in msg.arg1: 0 is success, and any other value is shown
			// through StateCode.translate.
			if(msg.what==BaseSDKCaller.login)
			{
				// A login the user has cancelled only releases the SDK.
				if(Canceled)
					caller.quit();
				else if(msg.arg1==0)
				{
					Toast.makeText(Login.this, "登录成功", Toast.LENGTH_SHORT).show();
					pd.dismiss();
					Canceled=true;
					Intent intent=new Intent();
					intent.setClass(Login.this, DevListActivity.class);
					if(!cb_remember.isChecked())et_password.setText("");
					// Before opening the device list, the module name is set to the app's name.
					DirInfo m=mUserBaseInfo.getModules();
					m.name=Login.this.getText(R.string.softwarename).toString();
					mUserBaseInfo.setModules(m);
					startActivity(intent);
					caller.quit();
				}
				else
				{
					pd.dismiss();
					Canceled=true;
					Toast.makeText(Login.this,StateCode.translate(msg.arg1), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	// The caller is stored in the field before the runner starts, so the handler above can reach
	// it when the reply arrives.
	caller=BaseSDKCaller.getCallerInstance(mUserBaseInfo.getLoginCaller(), mUserBaseInfo);
	SDKRuner runer=new SDKRuner(handler, caller);
	runer.execute(BaseSDKCaller.login);
}
protected void startHome()
{
	pd.dismiss();
	Intent intent=new Intent();
	intent.setClass(this, DirGridActivity.class);
	// An unremembered password is cleared from the form before leaving, so it is not shown when
	// the user comes back.
	if(!cb_remember.isChecked())et_password.setText("");
	startActivity(intent);
}
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	menu.add(Menu.NONE, SRC_ID, 0, R.string.key).setIcon(android.R.drawable.ic_menu_agenda);
	menu.add(1, SHIFT_ID, 1, "版本切换").setIcon(android.R.drawable.ic_menu_rotate);
	menu.add(2, ABOUT_ID, 2, R.string.about).setIcon(android.R.drawable.ic_menu_info_details);
	menu.add(3, HELP_ID, 3, R.string.help).setIcon(android.R.drawable.ic_menu_help);
	menu.add(4, vpdn_ID, 4, "APN设置").setIcon(android.R.drawable.ic_menu_preferences);
	return true;
}
@Override
public boolean onPrepareOptionsMenu(Menu menu)
{
	menu.setGroupVisible(1, false);
	// Group 1 holds only SHIFT_ID, so the edition switch shows only when the registered platform
	// is 2.
	if(preferences.getRegPlatform()!=2)
		menu.setGroupVisible(1, false);
	else
		menu.setGroupVisible(1, true);
	return super.onPrepareOptionsMenu(menu);
}
@Override
public boolean onOptionsItemSelected(MenuItem item)
{
	boolean flag=true;
	switch(item.getItemId())
	{
		case SRC_ID:
			// The menu route passes true, so the key dialog opens even when a code is already
			// stored.
			checkActive(true);
			break;
		case HELP_ID:
			help();
			break;
		case ABOUT_ID:
			about(this);
			break;
		case SHIFT_ID:
			shiftCaller();
		break;
		case vpdn_ID:
			setVPDN();
		default:
			flag=false;
	}
	return flag;
}
private void setVPDN()
{
	Builder b=new Builder(this);
	b.setCancelable(false);
	View v=getLayoutInflater().inflate(R.layout.apn, null);
	b.setView(v);
	final CheckBox apnenable=(CheckBox)v.findViewById(R.id.apnenable);
	final CheckBox apnaspemuser=(CheckBox)v.findViewById(R.id.apnaspemuser);
	final EditText apnname=(EditText)v.findViewById(R.id.apnname);
	final EditText apnusername=(EditText)v.findViewById(R.id.apnusername);
	final EditText apnpassword=(EditText)v.findViewById(R.id.apnpassword);
	apnenable.setChecked(preferences.getApnEnable());
	apnaspemuser.setChecked(preferences.getApnApnAsPemUser());
	apnname.setText(preferences.getApnname());
	apnusername.setText(preferences.getApnusername());
	apnpassword.setText(preferences.getApnpassword());
	b.setPositiveButton("确定", new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			apnid=null;
			preferences.setApnEnable(apnenable.isChecked());
			preferences.setApnAsPemUser(apnaspemuser.isChecked());
			preferences.setApnname(apnname.getText().toString());
			preferences.setApnusername(apnusername.getText().toString());
			preferences.setApnpassword(apnpassword.getText().toString());
			dialog.dismiss();
		}
	});
	b.setNegativeButton("取消", new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
		}
	});
	b.create().show();
}
private void shiftCaller()
{
	// Toggles between 1 and 0 and saves the choice. Any value other than 1 becomes 1.
	if(platform==1)
		platform=0;
	else
		platform=1;
	setSkin();
	preferences.setPlatform(platform);
}

private int getPlatform()
{
	return preferences.getPlatform();
	
}
public static void about(Context context)
{
	LayoutInflater inflater=LayoutInflater.from(context);
	View aboutview=inflater.inflate(R.layout.about,null);
	new AlertDialog.Builder(context)
	.setTitle(R.string.about)
	.setView(aboutview)
	.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
	
		}
	})
	.show();
}
private void help()
{
	new AlertDialog.Builder(this)
	.setTitle(R.string.help)
	.setMessage("建设中...")
	.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
	
		}
	})
	.show();
}

/**
 * Asks for an address, saves it to the open-address history, and plays it with the same string as
 * both source and title.
 */
@Deprecated
private void open()
{
	LayoutInflater inflater=LayoutInflater.from(this);
	View openview=inflater.inflate(R.layout.open,null);
	act_openuri=(AutoCompleteTextView)openview.findViewById(R.id.act_openuri);
	new AlertDialog.Builder(this)
	.setTitle(R.string.open)
	.setView(openview)
	.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			saveOpenURI();
			PlayerLoader.PVPlayerStart(Login.this,act_openuri.getText().toString(),"",act_openuri.getText().toString());
		}
	})
	.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
		}
	})
	.show();
	// Runs after show() so that act_openuri already points into the dialog's inflated view.
	setOpenAutoComplete();
}

private void setOpenAutoComplete()
{
	openurilist=preferences.getOpenUrlList();
	act_openuri.setText(preferences.getOpenUrlNow());
	ArrayAdapter<String> adapt=new ArrayAdapter<String>(this,
			android.R.layout.simple_dropdown_item_1line,
			openurilist);
	act_openuri.setAdapter(adapt);
}
private void saveOpenURI()
{
	checkOpenURI();
	preferences.setOpenUrlList(openurilist);
	// The history gets the trimmed address from checkOpenURI, while the current value keeps the
	// text as typed.
	preferences.setOpenUrlNow(act_openuri.getText().toString());
}
/**
 * Appends the trimmed address only if no entry already equals it, so the history holds no
 * duplicates of exact strings.
 */
private void checkOpenURI()
{
	String uname=act_openuri.getText().toString().trim();
	int position = -1;
	for (int i = 0; i < openurilist.size(); i++)
	{
		if (openurilist.get(i).equals(uname))
		{
			position = i;
			break;
		}
	}
	if (position == -1)
	{
		openurilist.add(uname);
	}
}
private void exitDialog()
{
	AlertDialog.Builder builder = new Builder(this);
	builder.setMessage(R.string.quitanswer);
	builder.setTitle(R.string.alert);
	builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
			Login.this.finish();
		}
	});
	builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			dialog.dismiss();
		}
	});
	builder.create().show();
}

/**
 * A first Back press (repeat count 0) asks to confirm quitting instead of closing at once. Held
 * repeats and other keys return false.
 */
@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{

	// 按了退出键
	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
	{
		exitDialog();
		return true;
	}
	return false;
}
private void setAutoComplete()
{
	ArrayAdapter<String> adapt=new ArrayAdapter<String>(this,
			android.R.layout.simple_dropdown_item_1line,
			urilist);
	act_uri.setAdapter(adapt);
	
	ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,
			android.R.layout.simple_dropdown_item_1line,
			usernames);
	act_username.setAdapter(adapter);
	// Picking a saved name fills in that user's stored password, remember and auto-login flags
	// from userlist. The first entry with an equal name wins.
	act_username.setOnItemClickListener(new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3)
		{
			String name=act_username.getText().toString().trim();
			for(UserLoginInfo user:userlist)
			{
				if(user.getName().equals(name))
				{
					String pwd=user.getPwd();
					boolean r=user.isRemember();
					et_password.setText(pwd);
					cb_remember.setChecked(r);
					cb_autologin.setChecked(user.isAutoLogin());
					break;
				}
			}
		}
	});
}
/**
 * Reloads the address list and user list from preferences and builds the name list for the
 * dropdown. It returns the saved current-form JSON text.
 */
private String getInfo()
{
	urilist = preferences.getUrlList();
	userlist=preferences.getUserList();
	usernames=new ArrayList<String>();
	for(UserLoginInfo ul:userlist)
		usernames.add(ul.getName());
	return preferences.getUserNow();
}
/**
 * Adds the trimmed address if it is new. An existing user with the same name is removed and
 * re-added at the end, so [a, b] becomes [b, a] after logging in as a. The stored password is
 * empty unless remember is checked.
 */
private void check()
{
	String uuri=act_uri.getText().toString().trim();
	int position = -1;
	for (int i = 0; i < urilist.size(); i++)
	{
		if (urilist.get(i).equals(uuri))
		{
			position = i;
			break;
		}
	}
	if (position == -1)
	{
		urilist.add(uuri);
	}
	String uname=act_username.getText().toString().trim();
	String pwd=et_password.getText().toString().trim();
	boolean r=cb_remember.isChecked();
	boolean au=cb_autologin.isChecked();
	int p=-1;
	for(int i=0;i<userlist.size();++i)
	{
		if(userlist.get(i).getName().equals(uname))
		{
			p=i;break;
		}
	}
	if(p>=0)userlist.remove(p);
	UserLoginInfo u=new UserLoginInfo();
	u.setName(uname);
	u.setPwd(r?pwd:"");
	u.setAutoLogin(au);
	u.setRemember(r);
	userlist.add(u);
}
/**
 * Writes the form as JSON under the same keys onCreate reads back, along with both history lists.
 * check() must run first so that the lists include this entry.
 */
private void saveInfo()
{
	check();	
	String uri_now = act_uri.getText().toString();
	String username_now = act_username.getText().toString();
	boolean rb=cb_remember.isChecked();
	String password_now = et_password.getText().toString();
	JSONObject jnow = new JSONObject();
	try
	{
		jnow.put("auto",cb_autologin.isChecked());
		jnow.put("remember",rb);
		jnow.put("name", username_now);
		jnow.put("pwd", rb?password_now:"");
		jnow.put("uri", uri_now);
	}
	catch (JSONException e)
	{
		e.printStackTrace();
	}
	preferences.setUserNow(jnow.toString());
	preferences.setUrlList(urilist);
	preferences.setUserList(userlist);
}
private void checkKEY(String key) {
	descript.setText("激活中，请稍候…");
	// What code 8 routes the reply to loginHandler's activation case.
	Message regcode = Message.obtain(loginHandler, 8);
	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	String IMEI = telephonyManager.getDeviceId();
	// The device string joins the platform name, the OS release and the device id with colons, for
	// example "Android:4.4:" followed by the id.
	String deviceInfo = "Android" + ":" + Build.VERSION.RELEASE + ":" + IMEI;
	RegCodeEntity entity = new RegCodeEntity();
	entity.code = key;
	entity.deviceInfo = deviceInfo;
	regcode.obj = entity;
	APICaller caller = new APICaller(mUserBaseInfo.mNetOperationLoader);
	caller.execute(regcode);
}}
