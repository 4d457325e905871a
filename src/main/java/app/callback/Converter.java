package app.callback;

import message.Request;
import message.Response;

/**
 * 转换器接口，主要用于将Request对象转换为Response对象。
 */
public interface Converter {

    /**
     * 将Request对象转换为Response对象。
     * @param request 请求对象
     * @return 响应对象
     */
    Response convert(final Request request);

}
