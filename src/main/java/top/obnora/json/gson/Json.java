package top.obnora.json.gson;

import com.google.gson.GsonBuilder;

/**
 * 描述 ：Gson 的共用构建器，用于把对象序列化为 JSON（如日志输出）
 */
public class Json {
    public static final GsonBuilder BUILDER = new GsonBuilder();
}
