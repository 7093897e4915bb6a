/*
 * Changes the current user's nickname. The trimmed text is checked for blank input, then posted
 * with the user's Authorization header and a 5000 ms timeout. A response containing a "success"
 * key updates the cached user, writes it to preferences, returns RESULT_OK and closes the screen.
 * Other responses show the server's error message, and a parse or network failure shows a generic
 * toast.
 */
package com.elnoren.nikooga;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elnoren.customclass.Consts;
import com.elnoren.customclass.User;
import com.elnoren.customclass.Util;
import com.elnoren.customclass.myToast;
import com.elnoren.loader.HRActivity;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户昵称更改
 */
public class NickNameActivity extends HRActivity implements View.OnClickListener{
    private EditText edtUserNickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nickname);
        initObject();
        initOnClickListener();
    }

    @Override
    protected void onDestroy() {
        edtUserNickname=null;
        super.onDestroy();
    }

    private void initOnClickListener(){
        // Registers this activity as the click handler for both buttons; onClick tells them apart
        // by id.
        int[] objects={R.id.nickname_btn,R.id.nickname_btnback};
        for(int resid:objects){
            findViewById(resid).setOnClickListener(this);
        }
    }

    private void initObject(){
        edtUserNickname=(EditText)findViewById(R.id.nickname_edtuser);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nickname_btnback:
                finish();
                break;
            case R.id.nickname_btn:
                UserNickname();
                break;
            default:
                break;
        }
    }

    private void UserNickname() {
        // Trimming means input made only of spaces counts as empty and is rejected before any
        // request is sent.
        final String usernickname= edtUserNickname.getText().toString().trim();
        if(usernickname.length() == 0){
            myToast.showToast(this,"称昵不能为空",1500);
            return;
        }
        showWait("正在提交...");
        FinalHttp http = new FinalHttp();
        http.configTimeout(5000);
        AjaxParams Params = new AjaxParams();
        Params.put("nickName", usernickname);
        http.addHeader("Authorization", getCurrentUser().Authorization);
        http.post(Util.GetApiURL(Consts.UserNickNameUpdate),
                Params, new AjaxCallBack<String>() {
                    @Override
                    public void onSuccess(String t) {
                        waitClose();
                        try {
                            JSONObject json= new JSONObject(t);
                            // Only the presence of the "success" key is checked, not its value.
                            if(json.has("success")){
                                // The stored user is changed only after the server accepts the new
                                // name, so a failed request leaves the saved nickname as it was.
                                User user= getCurrentUser();
                                user.NickName = usernickname;
                                user.WriteToPreferences(NickNameActivity.this);
                                // RESULT_OK tells the activity that started this one for a result
                                // that the nickname changed.
                                setResult(RESULT_OK);
                                finish();
                                myToast.showToast(NickNameActivity.this,"修改成功 ", 1500);
                            }else{
                                // If the "error" object or its "message" is missing, a
                                // JSONException is thrown and the catch shows the generic failure
                                // toast.
                                JSONObject error = json.getJSONObject("error");
                                myToast.showToast(NickNameActivity.this,"修改失败 :"+error.getString("message"), 1500);
                            }
                        } catch (JSONException e) {
                            myToast.showToast(NickNameActivity.this,"修改昵称失败 ", 1500);
                        }
                    }
                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        waitClose();
                        myToast.showToast(NickNameActivity.this,"修改昵称失败 ", 1500);
                    }
                });

    }
}
