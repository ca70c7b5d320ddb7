package com.soltavex.production.check.network;

import com.soltavex.production.check.base.BaseBean;
import com.soltavex.production.check.bean.AddPlanBean;
import com.soltavex.production.check.bean.AssociationBean;
import com.soltavex.production.check.bean.LoginBean;
import com.soltavex.production.check.bean.OssKeyBean;
import com.soltavex.production.check.bean.QrcodeBean;
import com.soltavex.production.check.bean.VersionBean;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ApiService {


    String base_url = "http://203.0.113.10:8088/api/";



    /**
     * 登录
     */
    @POST("customer/login/101")
    Observable<BaseBean<LoginBean>> login(@Query("account") String account,
                                          @Query("password") String password);

    /**
     * 邮箱注册
     *
     * @param code
     * @param mail
     * @param password
     * @return
     */
    @POST("register/10001/{code}")
    Observable<BaseBean> mailRegister(@Path("code") String code,
                                      @Query("email") String mail,
                                      @Query("password") String password);

    /**
     * 手机号注册
     *
     * @param code
     * @param phone
     * @param password
     * @return
     */
    @POST("register/10003/{code}")
    Observable<BaseBean> phoneRegister(@Path("code") String code,
                                       @Query("phone") String phone,
                                       @Query("password") String password);

    /**
     * 根据邮箱忘记密码
     *
     * @param code
     * @param mail
     * @param password
     * @return
     */
    @POST("register/10002/{code}")
    Observable<BaseBean> emailForgetPassword(@Path("code") String code,
                                             @Query("email") String mail,
                                             @Query("password") String password);

    /**
     * 根据手机号忘记密码
     *
     * @param code
     * @param phone
     * @param password
     * @return
     */
    @POST("register/10004/{code}")
    Observable<BaseBean> phoneForgetPassword(@Path("code") String code,
                                             @Query("phone") String phone,
                                             @Query("password") String password);

    /**
     * 发送验证码到手机
     *
     * @param type      来源
     * @param phone     手机号
     * @return
     */
    @POST("register/10005/{type}")
    Observable<BaseBean> sendCodeToPhone(@Path("type") String type,
                                         @Query("phone") String phone);

    /**
     * 发送验证码到邮箱
     *
     * @param type      来源
     * @param mail     邮箱号
     * @return
     */
    @POST("register/10006/{type}")
    Observable<BaseBean> sendCodeToMail(@Path("type") String type,
                                         @Query("email") String mail);



    /**
     *  检测版本是否需要更新
     * @param versionCode 当前版本号
     * @param packageName 默认当前pagekage
     * @return 返回json
     */
    @GET("others/version/android/{code}")
    Observable<BaseBean<VersionBean>> getVersionInfo(@Path("code")int versionCode, @Query("packageName") String packageName);
    @GET("others/version/android/{code}")
        Observable<BaseBean<VersionBean>> getVersionInfo(@Path("code")int versionCode, @Query("packageName") String packageName, @Query("productkey") String productKey);


    /**
     * 添加生产计划
     *
     * @param empowerNumber 特定签权码 或 通用签权码
     * @param token token
     */

    @POST("user/customer/config/104")
    Observable<AddPlanBean> addPlan(@Query("empowerNumber") String empowerNumber, @Query("token") String token);


    /**
     * 获取文件
     * @param token
     * @param customerId
     */
    @POST("user/bikeLock/1041")
    Observable<BaseBean<QrcodeBean>> addFile(@Query("customerId") String customerId, @Query("token") String token);


    /**
     * 设备进行二维码绑定
     *
     * @param map 表单参数
     */
    @FormUrlEncoded
    @POST("user/bikeLock/1044")
    Observable<AssociationBean> deviceAssociation( @FieldMap Map<String, String> map );


    /**
     * 上传文件
     * @param customerId
     * @param map
     * @return
     */
    @FormUrlEncoded
    @POST("user/customer/config/103/{customerId}")
    Observable<BaseBean> uploadFile(@Path("customerId") String customerId, @FieldMap Map<String, String> map);

    /**
     * 获取oss key
     */

    @GET("user/config/101")
    Observable<BaseBean<OssKeyBean>> getOssKey(@Query("token") String token);


}
