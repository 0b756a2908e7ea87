// Replaces RequestParams of the modified android-async-http: form fields, ParamObject groups and file parts.
package com.loopj.android.http;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams {
    private final Map<String, String> mUrlParams = new LinkedHashMap<String, String>();
    private final List<ParamObject> mObjects = new ArrayList<ParamObject>();
    private final List<FileParam> mFileParams = new ArrayList<FileParam>();

    private static class FileParam {
        final String mKey;
        final InputStream mStream;
        final String mFileName;

        FileParam(String key, InputStream stream, String fileName) {
            mKey = key;
            mStream = stream;
            mFileName = fileName;
        }
    }

    public void put(String key, String value) {
        if (key != null && value != null) {
            mUrlParams.put(key, value);
        }
    }

    public void put(String key, InputStream stream, String fileName) {
        if (key != null && stream != null) {
            // Each call appends a part, so one key can carry several files. The public library
            // keeps file parts in a map by key, so there a repeated key replaces the earlier file.
            mFileParams.add(new FileParam(key, stream, fileName));
        }
    }

    public void add(ParamObject object) {
        mObjects.add(object);
    }

    public void add(String key, File file, String fileName) throws FileNotFoundException {
        put(key, new FileInputStream(file), fileName);
    }

    private List<String[]> getPairs() {
        List<String[]> pairs = new ArrayList<String[]>();
        for (Map.Entry<String, String> entry : mUrlParams.entrySet()) {
            pairs.add(new String[] {entry.getKey(), entry.getValue()});
        }
        for (ParamObject object : mObjects) {
            object.addPairs(pairs);
        }
        return pairs;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        try {
            for (String[] pair : getPairs()) {
                if (result.length() > 0) {
                    result.append('&');
                }
                result.append(URLEncoder.encode(pair[0], "UTF-8")).append('=').append(URLEncoder.encode(pair[1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return result.toString();
    }

    void writeBody(HttpURLConnection connection) throws IOException {
        if (mFileParams.isEmpty()) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(toString().getBytes("UTF-8"));
            out.close();
            return;
        }
        String boundary = "----AsyncHttp" + System.currentTimeMillis();
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = connection.getOutputStream();
        for (String[] pair : getPairs()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pair[0] + "\"\r\n\r\n" + pair[1] + "\r\n").getBytes("UTF-8"));
        }
        for (FileParam param : mFileParams) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.mKey + "\"; filename=\"" + param.mFileName
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            IOUtils.copy(param.mStream, out);
            param.mStream.close();
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
    }
}
