/*
 * Remembers accounts across runs in two stores. Name/password pairs are kept as a Base64-encoded
 * JSON array in SharedPreferences. A most-recent-first list of names, each followed by '|', is
 * kept in a file in internal storage and copied to external storage when that is mounted. The
 * constructor loads both stores; getLoginHistory joins them in name-list order, and
 * saveLoginHistory updates the map and rewrites both stores. Nothing is synchronized, so calls are
 * expected on one thread at a time.
 */
package com.renvevia.sdk.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.renvevia.sdk.utils.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户登陆历史
 */
public class LoginHistory {
	
	private final Context context;
	
	private final String externalDirName = "com.renvevia.sdk";
	private final String prefName = "renvevia_sdk_history";
	private final String accountFileName = "accounts.db";
	private final SharedPreferences pref;
	private final SharedPreferences.Editor prefEditor;
	
	/**
	 * Keyed by account name, so saving a name that already exists replaces its entry.
	 */
	private final Map<String, Map<String, String>> accounts = new HashMap<String, Map<String, String>>();
	/**
	 * Order of most recent login; it alone decides which entries, and in what order,
	 * getLoginHistory returns.
	 */
	private final LinkedList<String> accountNames = new LinkedList<String>();
	
	public LoginHistory(Context context) {
		this.context = context;
		pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
	    prefEditor = pref.edit();
	    loadLoginHistory();
	}
	
	private void loadLoginHistory(){
		//保存在SharedPreferences中
        String accountsJstr = pref.getString("loginHistory", null);
        if(null !=accountsJstr && accountsJstr.length()>0){
			// Decoded bytes become a String in the platform default charset; a parse error part
			// way through is logged and keeps the accounts already added.
			accountsJstr = new String(Base64.decode(accountsJstr));//反编码
			try{
				final JSONArray accountsJson = new JSONArray(accountsJstr);
				for(int i=0; i<accountsJson.length(); i++){
					final JSONObject accountJson = accountsJson.getJSONObject(i);
					 Map<String, String> accountCache = new HashMap<String, String>(2);
					 String name = accountJson.optString("name");
					 accountCache.put("name", name);
					 accountCache.put("password", accountJson.optString("password"));
					 accounts.put(name, accountCache);
				}
			}catch(Exception e){
				Log.e("LoginHistory", "parse json:"+accountsJstr, e);
			}
        }
        
        //账号名称保存在文件中
        String accountNameStr = readFromFile(new File(context.getFilesDir(), accountFileName));
        // External storage is read only when the internal file is missing; an existing but empty
        // internal file yields "" and stops the fallback.
        if(null == accountNameStr && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
        	//尝试从sd卡读取
        	final File sdCardDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + externalDirName);
        	accountNameStr = readFromFile(new File(sdCardDir, accountFileName));
        }
        if(null != accountNameStr){
        	// Trailing empty pieces are dropped, so "a|b|" gives a and b; an empty string still
        	// gives one empty name.
        	for (String name : accountNameStr.split("\\|")) {
				accountNames.add(name);
			}
        }
	}
	
	private String readFromFile(File targetFile){
		if(!targetFile.exists()){
			return null;
		}else{ //从指定的文件中加载所有账号名称
			BufferedReader in = null;
			try {
				in = new BufferedReader(new FileReader(targetFile));
				// Lines are joined with no separator, so any line breaks in the file disappear.
				final StringBuilder sb = new StringBuilder(256);
				String line = null;
				while ((line = in.readLine()) != null) {
					sb.append(line);
				}
				return sb.toString();
			} catch (Exception e) {
				Log.e("LoginHistory", "read file:"+targetFile, e);
			}finally{
				// in is null if opening failed; the resulting NullPointerException is caught here.
				try{in.close();}catch (Exception e2) {}
			}
		}
		
		return null;
	}
	
	/**
	 * 取得登陆的账号，密码历史，会用于进行输入登陆前的填充
	 */
	public String getLoginHistory(){
		final JSONArray accountsJson = new JSONArray();
		// Example: names [c, a] with only a stored yields
		// [{"name":"c","password":""},{"name":"a","password":...}]; map entries whose name is not
		// in the list are left out.
		for (String name : accountNames) {
			final Map<String, String> account = accounts.get(name);
			final JSONObject accountJson = new JSONObject();
			try{
				if(null != account && !account.isEmpty()){
					accountJson.put("name", account.get("name"));
					accountJson.put("password", account.get("password"));
				}else{
					accountJson.put("name", name);
					accountJson.put("password", "");
				}
			}catch(Exception e){
				Log.e("LoginHistory", "account name to json:"+name, e);
			}
			accountsJson.put(accountJson);
		}
		return accountsJson.toString();
	}
	
	public void saveLoginHistory(String name, String password){
		Map<String, String> account = new HashMap<String, String>(3);
		account.put("name", name);
		account.put("password", password);
		accounts.put(name, account);
		 
		final JSONArray accountsJson = new JSONArray();
		// Writes the whole map in HashMap iteration order; order is kept only by accountNames.
		for (Map<String, String> account2 : accounts.values()) {
			final JSONObject accountJson = new JSONObject();
			try{
				accountJson.put("name", account2.get("name"));
				accountJson.put("password", account2.get("password"));
				accountsJson.put(accountJson);
			}catch(Exception e){
				Log.e("LoginHistory", "accounts to json:"+account2, e);
			}
		}
		// Encodes the platform-default bytes of the JSON, matching the decode in loadLoginHistory.
		final String accountsJstr = Base64.encode(accountsJson.toString().getBytes());
		prefEditor.putString("loginHistory", accountsJstr);
	    // commit writes synchronously on the calling thread.
	    prefEditor.commit();
	    
	    //账号名称按最近登陆排序后保存在文件中
	    int index = accountNames.indexOf(name);
	    // Moves the name to the front: [b, a] after saving a becomes [a, b], and a new c then
	    // gives [c, a, b]; the list has no size limit.
	    if(index >= 0){
	    	accountNames.remove(index);
	    }
	    accountNames.addFirst(name);
	    
	    final StringBuilder sb = new StringBuilder(256);
	    for (String name2 : accountNames) {
	    	// Produces "c|a|b|"; the trailing '|' is removed again by split when loading.
	    	sb.append(name2).append('|');
		}
	    saveToFile(sb.toString());
	    
	}
	
	private void saveToFile(String accountNameStr){
		writeToFile(new File(context.getFilesDir(), accountFileName), accountNameStr);
		// The same string goes to both places; a failed external write is only logged.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			final File sdCardDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + externalDirName);
			writeToFile(new File(sdCardDir, accountFileName), accountNameStr);
		}
	}
	
	private void writeToFile(File targetFile, String accountNameStr){
		// Parent directories are created only when needed; if mkdirs fails, the write is skipped
		// without logging.
		if(!targetFile.exists() && !targetFile.getParentFile().exists()){
			if(!targetFile.getParentFile().mkdirs()){
				return ;
			}
		}
		
		FileWriter out = null;
		try {
			out = new FileWriter(targetFile);
			out.write(accountNameStr);
			// A second close in finally follows; its exception is swallowed.
			out.close();
		} catch (Exception e) {
			Log.e("LoginHistory", "write account names to file:"+accountNameStr, e);
		}finally{
			try{out.close();}catch (Exception e2) {}
		}
	}
	
}
