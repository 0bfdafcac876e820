/*
 * Runs a kiosk screen that reads a card number typed into a hidden text field, photographs the
 * holder through a camera preview, and posts the card number with a Base64 JPEG to a server. At
 * startup, and then on a randomized timer while the device is unbound or offline, jxt_init asks
 * the server for the binding state, the newest version, adverts and voice-file links. The OkHttp
 * callbacks run off the main thread and report back only by posting numbered messages to handler,
 * which updates the views on the main thread. Message codes 0 to 14 each select a screen state or
 * an error text. The shared timer fields are guarded by the synchronized open and close methods,
 * and onPause and onResume stop and restart that timer.
 */
package com.dravifen.camerasample;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.WriterException;
import com.zxing.encoding.EncodingHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CameraActivity extends Activity implements OnClickListener,
        Camera.PictureCallback
{
    /**
     * Created in onCreate and added to the camera_preview layout; onClick calls its takePicture
     * with this activity as the picture callback.
     */
    private CameraSurfacePreview mCameraSurPreview = null;

    private Button mCaptureButton = null;
    private ImageView qrImgImageView;
    /**
     * Holds the card number that onPictureTaken sends as the "cid" form field.
     */
    private String card_num;
    private TextView data;
    /**
     * Counts text changes in editText1; starting at 1 makes the first card complete after 10
     * changes.
     */
    private int card_id_num=1;


    private EditText editText1;
    private WebView wv1;
    private TextView strtop1;
    private TextView strbottom1;
    private TextView vnameview;

    private LinearLayout gBH;
    private FrameLayout code;
    /**
     * Used only to delay the return to the welcome text in setTextBack.
     */
    private Handler handler_setText = new Handler();

    private String version_release;
    private String deviceId;
    private ImageView advertising1;
    private ImageView advertising2;
    private ImageView advertising3;

    /**
     * timer_check and task_check are created together and cleared together, so both are null or
     * both are set.
     */
    private Timer timer_check;
    private Task_check task_check;
    /**
     * Set in onPause to whether a retry timer was running, so that onResume restarts only a timer
     * that was active.
     */
    private boolean timer_check_paused;
    /**
     * Update package location handed to DownloadUtils when the server reports a newer version.
     */
    private String appDLUrl = "http://app.attendance.example/jxt.apk";
    private int versionCode = 0;// 版本号
    private String versionName = "";// 版本名

    // 接收数据和修改界面的Handler
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Code 0 means the server reports this device as unbound: it shows the binding QR code
            // and hint views and starts the retry timer.
            if (msg.what == 0) {
                setQRCode();
                gBH.setVisibility(View.VISIBLE);
                code.setVisibility(View.VISIBLE);
                wv1.setVisibility(View.GONE);
                qrImgImageView.setVisibility(View.VISIBLE);
                strbottom1.setVisibility(View.VISIBLE);
                advertising1.setVisibility(View.VISIBLE);
                advertising1.setImageResource(R.drawable.asd);
                advertising2.setVisibility(View.GONE);
                strtop1.setVisibility(View.VISIBLE);
                advertising3.setVisibility(View.GONE);

                setTextNew("设备未绑定, 错误码:002");
                openTimer_check();

            }else if (msg.what == 1){
                // jxt_init puts the parsed server reply as the first list item under "arr".
                Bundle bundle = msg.getData();
                ArrayList arrList = bundle.getParcelableArrayList("arr");
                ZbsJxtObj zbsObj=(ZbsJxtObj) arrList.get(0);
                vnameview.setText("v "+versionName+" "+zbsObj.getN());

                // 更新检测
                if(zbsObj.getV()!=null && !"".equals(zbsObj.getV())){
                    if(OtherUtils.checkVer(versionName, zbsObj.getV())){
                        Toast.makeText(getApplicationContext(), "有新版本: v"+zbsObj.getV(),
                                Toast.LENGTH_SHORT).show();
                        setTextNew("有新版本: v"+zbsObj.getV());
                        vnameview.setText("v "+versionName+" "+zbsObj.getN()+" 已有新版本: "+zbsObj.getV());
                        // 下载更新
                        DownloadUtils.downLoad(appDLUrl, "jxt.apk");
                    }
                }

                // 设置TEXT数据
                setTextBack();
                // Once the device is bound, the QR image, its hint and the gBH layout are hidden.
                qrImgImageView.setVisibility(View.GONE);
                strbottom1.setVisibility(View.INVISIBLE);
                gBH.setVisibility(View.GONE);

            } else if(msg.what == 2){
                // Code 2 carries an advert page address that is loaded into wv1 in place of the
                // first advert image.
                String u=(String) msg.obj;
                // 显示网页
                advertising1.setVisibility(View.GONE);
                wv1.setVisibility(View.VISIBLE);
                wv1.loadUrl(u);
                wv1.setWebViewClient(new WebViewClient());
                WebSettings webSettings = wv1.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setDomStorageEnabled(true);
                wv1.getSettings().setSupportZoom(true);
                wv1.getSettings().setBuiltInZoomControls(true);

                // The override loads every followed link inside wv1 itself and returns true so
                // that no other app handles it.
                wv1.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });

            }else if(msg.what == 3){
                // Code 3 shows the downloaded advert image; returnBitMap yields null when a
                // download fails, which leaves the view empty.
                Bitmap a1Bitmap=(Bitmap) msg.obj;
                // 显示a1
                wv1.setVisibility(View.GONE);
                advertising1.setVisibility(View.VISIBLE);
                advertising1.setImageBitmap(a1Bitmap);

            }else if(msg.what == 4){
                // 无二维码
                code.setVisibility(View.GONE);

            }else if(msg.what == 5){
                Bitmap a3Bitmap=(Bitmap) msg.obj;
                // 显示a3
                advertising3.setVisibility(View.VISIBLE);
                advertising3.setImageBitmap(a3Bitmap);
            }else if(msg.what == 6){

                // 正在检测
            }else if(msg.what == 7){
                // Code 7 shows a card result for 1.5 seconds and then restores the welcome text.
                String showData=(String) msg.obj;
                setTextNew(showData);
                setTextBack();

            }else if(msg.what == 8){
                // 数据异常
            }else if(msg.what == 9){
                // 检查注册状态
            }else if(msg.what == 10){
                // Codes 10 to 14 show an error text and start the retry timer; openTimer_check
                // ignores repeated calls while a timer is already running.
                setTextNew("设备未绑定, 错误码:001");
                openTimer_check();
            }else if(msg.what == 11){
                setTextNew("连接失败, 错误码:101");
                openTimer_check();
            }else if(msg.what == 12){
                setTextNew("请检查网络连接, 错误码:201");
                openTimer_check();
            }else if(msg.what == 13){
                setTextNew("请检查网络连接, 错误码:301");
                // 开启检测重连
                openTimer_check();
            }else if(msg.what == 14){
                setTextNew("返回数据异常, 错误码:401");
                // 开启检测重连
                openTimer_check();
            }
            // Returning false lets Handler go on to its own handleMessage, which in the base class
            // does nothing.
            return false;
        }
    });


    private TextWatcher textWatcher=new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // 每次输入计数, 满一张卡号后自动拍照
            card_id_num++;
            // Example: the count starts at 1, so ten typed characters raise it to 11. It is then
            // reset to 0, and editText1.setText("") fires this method once more, bringing it to 1,
            // so every later card also needs ten changes.
            if(card_id_num==11){
                card_id_num=0;
                data.setText("");
                // The card number is read before the field is cleared, because clearing it would
                // empty the text.
                card_num=editText1.getText().toString();
                data.setText(editText1.getText());
                editText1.setText("");
                // Simulating a click runs onClick, which disables the button and starts the
                // capture.
                mCaptureButton.performClick();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        //System在4.0以上会出现联网问题，这里先关闭严苛模式
        StrictMode.ThreadPolicy policy=new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        super.onCreate(savedInstanceState);
        // Sent to the server as the "v" field in jxt_init.
        version_release = "Android " + Build.VERSION.RELEASE;
        // 获得设备ID
        deviceId = Settings.System.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // 获取版本号
        versionCode = OtherUtils.getVersionCode(getApplicationContext());
        versionName = OtherUtils.getVersionName(getApplicationContext());

        // 没有标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 加载布局
        setContentView(R.layout.activity_main);
        // 二维码
        qrImgImageView = findViewById(R.id.iv_qr_image);
        qrImgImageView.setVisibility(View.VISIBLE);
        //广告1IMAGE
        advertising1=findViewById(R.id.advertising1);
        //广告2IMAGE
        advertising2=findViewById(R.id.advertising2);
        //广告3IMAGE
        advertising3=findViewById(R.id.advertising3);
        //刷卡提示
        data=findViewById(R.id.data);
        //WebView
        wv1=findViewById(R.id.wv1);
        // VNAME
        vnameview=findViewById(R.id.vnameview);
        vnameview.setText("v "+versionName);
        //广告提示
        strtop1=findViewById(R.id.strtop1);
        strbottom1=findViewById(R.id.strbottom1);

        gBH=findViewById(R.id.gBH);

        //二维码LAYOUT
        code=findViewById(R.id.code);

        // 隐藏导航栏
        View decorView = getWindow().getDecorView();
        // Hides the navigation bar; the system clears this flag again after user interaction.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(uiOptions);

        //联网检测
        if(!OtherUtils.isNetworkConnected(getApplicationContext())){
            advertising1.setVisibility(View.VISIBLE);
            setTextNew("请检查网络连接, 错误码:301");

            // 开启检测重连
            openTimer_check();
        }else{
            // 判断是否已绑定
            jxt_init();
        }

        //卡号操作
        editText1=findViewById(R.id.editText1);
        // The transparent text and background keep the typed card digits invisible while the field
        // still receives input.
        editText1.setTextColor(Color.TRANSPARENT);
        editText1.addTextChangedListener(textWatcher);
        editText1.setBackgroundColor(0x00FFFFFF);


        //相机按钮调用
        FrameLayout previewLayout = findViewById(R.id.camera_preview);
        this.mCameraSurPreview = new CameraSurfacePreview(this);
        previewLayout.addView(this.mCameraSurPreview);

        this.mCaptureButton = findViewById(R.id.button1);
        // The button's click handler is this activity's onClick.
        this.mCaptureButton.setOnClickListener(this);

    }

    private void setQRCode() {
        try {
            String qrCode = "http://jm.attendance.example/wx_oauth.php?t=34&n=" + deviceId;
            if(!qrCode.equals("")){
                // Encodes a binding address that includes deviceId into a 300-pixel QR bitmap.
                Bitmap qrCodeBitmap = EncodingHandler.createQRCode(qrCode, 300);
                qrImgImageView.setImageBitmap(qrCodeBitmap);
            }else{
                // 生成二维码出错
                setTextNew("生成二维码出错, 错误码:102");
            }
        } catch (WriterException e) {
            // On an encoding failure, the image view keeps whatever it showed before.
            e.printStackTrace();
        }

    }

    protected void onPause() {
        super.onPause();
        // 关闭检测重连, 回到前台时重新开启
        timer_check_paused = timer_check != null;
        closeTimer_check();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a timer that was running when the activity paused is restarted.
        if (timer_check_paused) {
            openTimer_check();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /* 拍照 */
    public void onPictureTaken(byte[] pictureData, Camera camera) {
        if (OtherUtils.isNetworkConnected(getApplicationContext())) {
            // 联网状态下才能拍照
            this.mCaptureButton.setEnabled(true);
            Bitmap bitmap = null;
            ByteArrayOutputStream stream = null;
            String cameraPictureBase64 = "";
            // If the data are null or fail to decode, the upload still goes out with an empty
            // "pic" field.
            if (pictureData != null) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    bitmap = BitmapFactory.decodeByteArray(pictureData, 0,
                            pictureData.length, options);
                    if (bitmap != null) {
                        stream = new ByteArrayOutputStream();
                        // Re-encodes the photo as JPEG at quality 50 to reduce the upload size.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                        byte[] cameraPictureByte = stream.toByteArray();
                        if (cameraPictureByte != null) {
                            // Base64.DEFAULT inserts line breaks into the encoded text.
                            cameraPictureBase64 = Base64.encodeToString(cameraPictureByte, Base64.DEFAULT);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The bitmap is needed only for compress, so its pixel memory is freed
                    // straight after encoding.
                    if (bitmap != null)
                        bitmap.recycle();
                    if (stream != null) {
                        try {
                            stream.flush();
                            stream.close();

                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                    }
                    System.gc();
                }
            }

            // 上传图片
            String cameraPictureUrl = "http://jm.attendance.example/index.php?m=api&a=jxt&t=card&o=" + deviceId;
            OkHttpClient client = new OkHttpClient();
            FormBody formBody = new FormBody.Builder().add("cid", card_num)
                    .add("pic", cameraPictureBase64).build();
            Request request = new Request.Builder().url(cameraPictureUrl)
                    .post(formBody).build();
            Call call = client.newCall(request);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure is reported as code 13, which also starts the retry timer.
                    handler.sendEmptyMessage(13);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        String retData = response.body().string();
                        // An empty reply, or any exception while reading or parsing it, is
                        // reported as code 14.
                        if (retData != null && !retData.equals("")) {
                            ZbsJxtObj zbsJxtObj = new Gson().fromJson(retData, ZbsJxtObj.class);
                            // 是否执行下一步
                            if ("0".equals(zbsJxtObj.getCode())) {
                                // code==0
                                Message msg = handler.obtainMessage();
                                msg.what = 7;
                                msg.obj = zbsJxtObj.getMsg();
                                handler.sendMessage(msg);

                            } else if ("1".equals(zbsJxtObj.getCode())) {
                                // code==1
                                // 设置TEXT数据
                                Message msg = handler.obtainMessage();
                                msg.what = 7;
                                if ("1".equals(zbsJxtObj.getG())) {
                                    msg.obj = zbsJxtObj.getN() + " [已到校]"; // 用户姓名
                                } else if ("2".equals(zbsJxtObj.getG())) {
                                    msg.obj = zbsJxtObj.getN() + " [已离校]"; // 用户姓名
                                } else {
                                    msg.obj = "数据异常, 错误码:003"; // 数据异常
                                }
                                handler.sendMessage(msg);
                                // 语音服务
                                if (rUrl != null && !"".equals(rUrl)) {
                                    playMusicService("2".equals(zbsJxtObj.getG()) ? MusicR1Service.class : MusicService.class);
                                }

                            } else if ("2".equals(zbsJxtObj.getCode())) {
                                // code==2
                                handler.sendEmptyMessage(0);
                            }
                        } else {
                            handler.sendEmptyMessage(14);
                        }
                    } catch (Exception e) {
                        handler.sendEmptyMessage(14);
                    }
                }
            });
        } else {
            // 断网状态下提示请检查网络
            handler.sendEmptyMessage(13);
        }
    }

    public void onClick(View view)
    {
        // Disabled until onPictureTaken runs, so that a second capture cannot start before the
        // first one finishes.
        this.mCaptureButton.setEnabled(false);
        this.mCameraSurPreview.takePicture(this);
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    //语音文件链接
    static String rUrl;
    static String r1Url;
    /**
     * Blocking download, called from the OkHttp callback thread in jxt_init. It returns null when
     * the connection or the read throws an IOException, or when the data do not decode to an
     * image.
     */
    public Bitmap returnBitMap(String url){
        //声明一个数据图片，初始化为空
        Bitmap bitmap = null;
        //声明图片地址
        URL myFileUrl = null;
        try {
            myFileUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }  finally {
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(conn != null){
                conn.disconnect();
            }
            //回收
            System.gc();
        }
        return bitmap;
    }

    public void setTextNew(String text) {
        data.setText(text);
    }

    /**
     * Posts the welcome text back onto data after 1500 ms; each call posts a separate runnable.
     */
    public void setTextBack() {
        handler_setText.postDelayed(new Runnable() {
            public void run() {
                setTextNew("启航教育欢迎您");
            }
        }, 1500L);
    }

    //关闭TIMER检测线程
    public synchronized void closeTimer_check() {
        if (this.timer_check != null) {
            this.timer_check.cancel();
            this.timer_check = null;
        }
        if (this.task_check != null) {
            this.task_check.cancel();
            this.task_check = null;
        }
    }

    //开启TIMER检测线程
    public synchronized void openTimer_check() {
        // Only one timer runs at a time; calls made while one is active do nothing.
        if (this.timer_check == null && this.task_check == null) {
            // Math.random() is in [0,1), so the period falls between 20000 and 30000 ms; for
            // example, 0.5 gives 25000.5, which becomes 25000 ms. The first check runs after 5 s.
            int period = (int)(Math.random() * 10001.0D + 20000.0D);
            this.timer_check = new Timer();
            this.task_check = new Task_check();
            this.timer_check.schedule(this.task_check, 5000L, period);
        }
    }

    /**
     * Runs on the Timer's own thread; jxt_init only queues an asynchronous request, so the timer
     * thread does not block.
     */
    class Task_check extends TimerTask {

        public void run() {
            jxt_init();
        }
    }

    //查询设备绑定状态
    public void jxt_init() {
        String initUrl = "http://jm.attendance.example/index.php?m=api&a=jxt&t=init&o=" + deviceId;
        OkHttpClient client = new OkHttpClient();
        FormBody formBody = new FormBody.Builder().add("v", version_release)
                .add("av", versionName).build();
        Request request = new Request.Builder().url(initUrl).post(formBody).build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(13);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String retData = response.body().string();
                    if (retData != null && !retData.equals("")) {
                        ZbsJxtObj zbsJxtObj = new Gson().fromJson(retData, ZbsJxtObj.class);
                        // 是否执行下一步
                        if ("0".equals(zbsJxtObj.getCode())) {
                            // code=0
                            handler.sendEmptyMessage(0);
                        } else if ("1".equals(zbsJxtObj.getCode())) {
                            // code=1
                            Bundle bundle = new Bundle();
                            ArrayList arrList = new ArrayList();
                            arrList.add(zbsJxtObj);
                            // Read back by message 1 through getParcelableArrayList("arr").
                            bundle.putStringArrayList("arr", arrList);
                            Message msg = handler.obtainMessage();
                            msg.what = 1;
                            msg.setData(bundle);
                            handler.sendMessage(msg);

                            // 广告<判断:2,网页;其他,图片>
                            String showT = zbsJxtObj.getP();
                            // A p value of "2" shows the web page at u; any other non-empty value
                            // shows the a1 image.
                            if (showT != null && !"".equals(showT)) {
                                if ("2".equals(showT)) {
                                    // 显示网页
                                    String u = zbsJxtObj.getU();
                                    if (u != null && !"".equals(u)) {
                                        Message msg2 = handler.obtainMessage();
                                        msg2.what = 2;
                                        msg2.obj = u;
                                        handler.sendMessage(msg2);
                                    }

                                }else{
                                    // 显示a1
                                    String a1 = zbsJxtObj.getA1();
                                    if (a1 != null && !"".equals(a1)) {
                                        Message msg2 = handler.obtainMessage();
                                        msg2.what = 3;
                                        // The image is downloaded on this callback thread before
                                        // the message is sent, so the UI thread does not block.
                                        msg2.obj = returnBitMap(a1); // 在网络线程下载图片
                                        handler.sendMessage(msg2);
                                    }

                                }
                            }

                            // 无二维码
                            handler.sendEmptyMessage(4);

                            // 显示a3
                            String a3 = zbsJxtObj.getA3();
                            if (a3 != null && !"".equals(a3)) {
                                Message msg2 = handler.obtainMessage();
                                msg2.what = 5;
                                msg2.obj = returnBitMap(a3);
                                handler.sendMessage(msg2);
                            }

                            // 下载<语音r.mp3>
                            rUrl = zbsJxtObj.getR();
                            r1Url = zbsJxtObj.getR1();
                            if (rUrl != null && !"".equals(rUrl)) {
                                DownloadUtils.downLoad(rUrl, "r.mp3");
                            }
                            if (r1Url != null && !"".equals(r1Url)) {
                                DownloadUtils.downLoad(r1Url, "r1.mp3");
                            }

                            // 关闭检测重连
                            closeTimer_check();
                        }
                    } else {
                        handler.sendEmptyMessage(14);
                    }
                } catch (Exception e) {
                    handler.sendEmptyMessage(14);
                }
            }
        });
    }

    //开启播放服务
    public void  playMusicService (Class<?> service)
    {
        // The intent carries only the target service class and no extras.
        Intent intent = new Intent(this, service);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
    }

}
