/*
 * Computes MD5 digests as lowercase hex strings in three ways: from a string with an optional salt
 * appended, by rehashing a string a given number of times, or from a file's contents. The string
 * paths build the hex two digits per digest byte. The file path streams the file in 1024-byte
 * blocks and converts the digest through BigInteger. Empty input, a path that is not a regular
 * file, or a failure yields an empty string.
 */
package com.gcssloop.encrypt.oneway;

import android.support.annotation.NonNull;

import com.gcssloop.encrypt.base.CloseUtils;
import com.gcssloop.encrypt.base.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    private static final int CACHE_SIZE=1024;

    /**
     * 加密(不加盐)
     */
    public static String md5(@NonNull String src){
        return TextUtils.isEmpty(src)?"" : md5(src,"");
    }

    /**
     * 加密, 可以指定加"盐"
     */
    public static String md5(@NonNull String src,String salt){
        if(TextUtils.isEmpty(src))return "";
        String s="";
        try{
            MessageDigest md=MessageDigest.getInstance("MD5");
            // The salt is appended, not prepended, and the bytes come from the platform default
            // charset.
            byte[] bytes=md.digest((src+salt).getBytes());
            for(int i=0;i<bytes.length;i++){
                // Masking keeps the value in 0..255, so byte -1 becomes 255 and gives "ff" rather
                // than "ffffffff".
                int temp = bytes[i]& 0xff;
                String hex= Integer.toHexString(temp);
                // A byte of 10 gives "a", which is padded to "0a" so every byte takes exactly two
                // characters.
                if(1==hex.length())hex="0"+hex;
                s+=hex;
            }
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }
        return s;
    }

    /**
     * 迭代加密
     */
    public static String md5(@NonNull String md5Str,int iterNum){
        if(TextUtils.isEmpty(md5Str))return "";
        // Each round hashes the previous round's 32-character hex string; an iterNum of 0 or below
        // returns the input unchanged.
        for(int i=0;i<iterNum;i++){
            md5Str = md5(md5Str);
        }
        return md5Str;
    }

    /**
     * 文件加密
     */
    public static String md5(@NonNull File file){
        if(!file.isFile())return "";
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[CACHE_SIZE];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while((len = in.read(buffer, 0, CACHE_SIZE)) !=-1){
                digest.update(buffer,0,len);
            }
        } catch (Exception e){
            e.printStackTrace();
            return "";
        }  finally {
            CloseUtils.close(in);
        }
        // Signum 1 reads the digest as unsigned, but toString drops leading zero digits, hence the
        // padding below.
        BigInteger bigInt=new BigInteger(1,digest.digest());
        String hex = bigInt.toString(16);
        // 补齐前导零, 保证为32位
        while (hex.length() < 32) hex = "0" + hex;
        return hex;
    }


}
