/*
 * Stand-in for the passport sign-in SDK's account service (com.baidu.sapi2), which cannot be had.
 * Written from the SDK's callers: passport accounts, SMS codes and the captcha are kept in memory;
 * a login or registration sets the session of SapiAccountManager. Every callback runs on the main
 * thread: onStart, then the outcome, then onFinish. An "SMS" is written to the device log.
 */
package com.baidu.sapi2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.sapi2.callback.DynamicPwdLoginCallback;
import com.baidu.sapi2.callback.GetDynamicPwdCallback;
import com.baidu.sapi2.callback.GetRegCodeCallback;
import com.baidu.sapi2.callback.SapiCallback;
import com.baidu.sapi2.dto.PhoneRegDTO;
import com.baidu.sapi2.result.DynamicPwdLoginResult;
import com.baidu.sapi2.result.FastRegResult;
import com.baidu.sapi2.result.GetCaptchaResult;
import com.baidu.sapi2.result.GetDynamicPwdResult;
import com.baidu.sapi2.result.GetRegCodeResult;
import com.baidu.sapi2.result.PhoneRegResult;
import com.baidu.sapi2.result.SapiResult;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SapiAccountService
{
    private static final String TAG = "SapiStandIn";

    /** Code requests for one phone that need no captcha; later ones ask for it. */
    private static final int FREE_CODE_REQUESTS = 2;

    private static class Passport
    {
        String name;
        String password;
        String phone;
        String bduss;
    }

    private final SapiAccountManager manager;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final List<Passport> passports = new ArrayList<Passport>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final Map<String, Integer> codeRequests = new HashMap<String, Integer>();
    private String captchaKey;
    private String captchaText;

    SapiAccountService(SapiAccountManager manager)
    {
        this.manager = manager;
    }

    /**
     * Sends the SMS code that logs the phone in (an account is made for a new phone).
     */
    public void getDynamicPwd(final GetDynamicPwdCallback callback, String phone, String captcha)
    {
        final GetDynamicPwdResult result = new GetDynamicPwdResult();
        boolean captchaMissing = false;
        synchronized (this)
        {
            if (!isPhone(phone))
            {
                result.setResult(SapiResult.RESULT_PHONE_INVALID, "手机号格式不正确");
            }
            else if (captchaKey != null && TextUtils.isEmpty(captcha))
            {
                captchaMissing = true;
                result.setResult(SapiResult.RESULT_CAPTCHA_REQUIRED, "请输入验证码");
            }
            else if (captchaKey != null && !captcha.equalsIgnoreCase(captchaText))
            {
                newCaptcha();
                result.setResult(SapiResult.RESULT_CAPTCHA_WRONG, "图片验证码错误");
            }
            else
            {
                int requests = codeRequests.containsKey(phone) ? codeRequests.get(phone) : 0;
                if (captchaKey == null && requests >= FREE_CODE_REQUESTS)
                {
                    newCaptcha();
                    captchaMissing = true;
                    result.setResult(SapiResult.RESULT_CAPTCHA_REQUIRED, "请输入验证码");
                }
                else
                {
                    captchaKey = null;
                    captchaText = null;
                    codeRequests.put(phone, requests + 1);
                    sendSmsCode(phone);
                    result.setResult(SapiResult.RESULT_SUCCESS, "验证码已发送");
                }
            }
        }
        final boolean needCaptcha = captchaMissing;
        post(callback, new Runnable()
        {
            @Override
            public void run()
            {
                if (result.getResultCode() == SapiResult.RESULT_SUCCESS)
                {
                    callback.onSuccess(result);
                }
                else if (needCaptcha)
                {
                    callback.onCaptchaRequired(result);
                }
                else
                {
                    callback.onFailure(result);
                }
            }
        });
    }

    /**
     * Logs in with the phone and the SMS code sent to it; a phone without an account gets one.
     */
    public void dynamicPwdLogin(final DynamicPwdLoginCallback callback, String phone, String code)
    {
        final DynamicPwdLoginResult result = new DynamicPwdLoginResult();
        synchronized (this)
        {
            if (!useSmsCode(phone, code))
            {
                result.setResult(SapiResult.RESULT_CODE_WRONG, "短信验证码错误");
            }
            else
            {
                Passport passport = findByPhone(phone);
                if (passport == null)
                {
                    passport = create(phone, null, phone);
                }
                signIn(passport);
                result.setResult(SapiResult.RESULT_SUCCESS, "登录成功");
            }
        }
        deliver(callback, result);
    }

    /**
     * Key of the captcha to type, null when none is asked for.
     */
    public synchronized String getCaptchaKey()
    {
        return captchaKey;
    }

    public void getCaptcha(SapiCallback<GetCaptchaResult> callback)
    {
        final GetCaptchaResult result = new GetCaptchaResult();
        synchronized (this)
        {
            if (captchaKey == null)
            {
                newCaptcha();
            }
            result.captchaImage = drawCaptcha(captchaText);
            result.setResult(SapiResult.RESULT_SUCCESS, null);
        }
        deliver(callback, result);
    }

    /**
     * Sends the SMS code that registers the phone; a phone with an account gets
     * onPhoneNumberExist instead.
     */
    public void getRegCode(final GetRegCodeCallback callback, String phone)
    {
        final GetRegCodeResult result = new GetRegCodeResult();
        boolean exists = false;
        synchronized (this)
        {
            if (!isPhone(phone))
            {
                result.setResult(SapiResult.RESULT_PHONE_INVALID, "手机号格式不正确");
            }
            else if (findByPhone(phone) != null)
            {
                exists = true;
                result.setResult(SapiResult.RESULT_PHONE_EXIST, "该手机号已注册");
            }
            else
            {
                sendSmsCode(phone);
                result.setResult(SapiResult.RESULT_SUCCESS, "验证码已发送");
            }
        }
        final boolean phoneExists = exists;
        post(callback, new Runnable()
        {
            @Override
            public void run()
            {
                if (result.getResultCode() == SapiResult.RESULT_SUCCESS)
                {
                    callback.onSuccess(result);
                }
                else if (phoneExists)
                {
                    callback.onPhoneNumberExist(result);
                }
                else
                {
                    callback.onFailure(result);
                }
            }
        });
    }

    public void phoneReg(SapiCallback<PhoneRegResult> callback, PhoneRegDTO dto)
    {
        PhoneRegResult result = new PhoneRegResult();
        synchronized (this)
        {
            if (findByPhone(dto.phoneNumber) != null)
            {
                result.setResult(SapiResult.RESULT_PHONE_EXIST, "该手机号已注册");
            }
            else if (!useSmsCode(dto.phoneNumber, dto.regCode))
            {
                result.setResult(SapiResult.RESULT_CODE_WRONG, "短信验证码错误");
            }
            else
            {
                signIn(create(dto.phoneNumber, null, dto.phoneNumber));
                result.setResult(SapiResult.RESULT_SUCCESS, "注册成功");
            }
        }
        deliver(callback, result);
    }

    /**
     * One-step registration: a new account with a made-up name and no password.
     */
    public void fastReg(SapiCallback<FastRegResult> callback)
    {
        FastRegResult result = new FastRegResult();
        synchronized (this)
        {
            signIn(create("bd_" + Integer.toHexString(random.nextInt()), null, null));
            result.setResult(SapiResult.RESULT_SUCCESS, "注册成功");
        }
        deliver(callback, result);
    }

    /**
     * Name and password login of the passport web page; success sets the session.
     */
    public synchronized SapiResult login(String name, String password)
    {
        SapiResult result = new SapiResult();
        Passport passport = findByName(name);
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password))
        {
            result.setResult(SapiResult.RESULT_EMPTY_FIELD, "请输入账号和密码");
        }
        else if (passport == null || !password.equals(passport.password))
        {
            result.setResult(SapiResult.RESULT_LOGIN_FAILED, "账号或密码错误");
        }
        else
        {
            signIn(passport);
            result.setResult(SapiResult.RESULT_SUCCESS, "登录成功");
        }
        return result;
    }

    /**
     * Name and password registration of the passport web page; success sets the session.
     */
    public synchronized SapiResult register(String name, String password)
    {
        SapiResult result = new SapiResult();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password))
        {
            result.setResult(SapiResult.RESULT_EMPTY_FIELD, "请输入账号和密码");
        }
        else if (findByName(name) != null)
        {
            result.setResult(SapiResult.RESULT_NAME_EXIST, "该账号已存在");
        }
        else
        {
            signIn(create(name, password, null));
            result.setResult(SapiResult.RESULT_SUCCESS, "注册成功");
        }
        return result;
    }

    private Passport create(String name, String password, String phone)
    {
        Passport passport = new Passport();
        passport.name = name;
        passport.password = password;
        passport.phone = phone;
        passport.bduss = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        passports.add(passport);
        return passport;
    }

    private void signIn(Passport passport)
    {
        SapiAccount session = new SapiAccount();
        session.bduss = passport.bduss;
        session.username = passport.name;
        manager.setSession(session);
    }

    private Passport findByName(String name)
    {
        for (Passport passport : passports)
        {
            if (passport.name.equals(name))
            {
                return passport;
            }
        }
        return null;
    }

    private Passport findByPhone(String phone)
    {
        for (Passport passport : passports)
        {
            if (phone != null && phone.equals(passport.phone))
            {
                return passport;
            }
        }
        return null;
    }

    private void sendSmsCode(String phone)
    {
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(phone, code);
        Log.i(TAG, "SMS to " + phone + ": 验证码 " + code);
    }

    /**
     * True once for the code last sent to the phone.
     */
    private boolean useSmsCode(String phone, String code)
    {
        if (!TextUtils.isEmpty(code) && code.equals(smsCodes.get(phone)))
        {
            smsCodes.remove(phone);
            codeRequests.remove(phone);
            return true;
        }
        return false;
    }

    private void newCaptcha()
    {
        captchaKey = Long.toHexString(random.nextLong());
        captchaText = String.valueOf(1000 + random.nextInt(9000));
    }

    private static byte[] drawCaptcha(String text)
    {
        Bitmap bitmap = Bitmap.createBitmap(120, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(28);
        canvas.drawText(text, 16, 30, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static boolean isPhone(String phone)
    {
        return phone != null && phone.matches("1\\d{10}");
    }

    private <T extends SapiResult> void deliver(final SapiCallback<T> callback, final T result)
    {
        post(callback, new Runnable()
        {
            @Override
            public void run()
            {
                if (result.getResultCode() == SapiResult.RESULT_SUCCESS)
                {
                    callback.onSuccess(result);
                }
                else
                {
                    callback.onFailure(result);
                }
            }
        });
    }

    private void post(final SapiCallback<?> callback, final Runnable outcome)
    {
        main.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onStart();
                outcome.run();
                callback.onFinish();
            }
        });
    }
}
