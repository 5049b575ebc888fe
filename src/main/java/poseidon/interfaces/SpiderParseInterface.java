package poseidon.interfaces;

import java.util.HashMap;

/**
 * Contract for fetching pages by GET or POST, each with an overload taking an explicit charset,
 * and for writing results to files. Save reports an exception by returning false, so callers must
 * check the result.
 */
public interface SpiderParseInterface
{
    /**
     * 发起GET请求(默认字符集)，返回请求到的字符串
     * @param url 需要请求数据的网址
     * @return 返回获取到的HTML内容（String）
     */
    String DoGet(String url);

    /**
     * 发起GET请求，并按照指定的字符集进行编码，返回请求到的字符串
     * @param url 需要请求数据的网址
     * @param charset 数据的字符集
     * @return 返回获取到的HTML内容（String）
     */
    String DoGet(String url,String charset);

    /**
     * 向网站发起POST请求（默认字符集编码），返回请求到的字符串
     * @param url 需要请求数据的网址
     * @param params POST数据
     * @return 返回获取到的HTML内容（String）
     */
    String DoPost(String url,HashMap params);

    /**
     * 向网站发起POST请求，并按照指定的字符集进行编码，返回请求到的字符串
     * @param url 需要请求数据的网址
     * @param charset 数据的字符集
     * @param params POST数据
     * @return 返回获取到的HTML内容（String）
     */
    String DoPost(String url,String charset,HashMap params);

    /**
     * 提供文件内容，自动生成文件名，存储文件
     * @param Cont 要存储的文件内容
     * @return 如果出现异常则返回false
     */
    boolean Save(String Cont);

    /**
     * 指定文件名，保存数据
     * @param FullfileName 文件名(包括后缀以及路径)
     * @param Cont 要存储的文件内容
     * @return 如果出现异常则返回false
     */
    boolean Save(String FullfileName,String Cont);

    /**
     * 获取指定路径的特定文件后缀类型的文件全路径名
     * @param path 指定路径
     * @param WithWhat 指定后缀类型
     * @return 返回由文件路径组成的列表
     */
    String[] GetAllFullFileName(String path,String WithWhat);
}
