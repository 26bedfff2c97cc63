package com.vellalin.base.common.utils;

import cn.hutool.core.util.StrUtil;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import javax.servlet.http.HttpServletRequest;

/**
 * Replacement for the platform's REST client helper: one RestTemplate for every URL that sends JSON and reads text.
 */
public final class AbRestTemplateUtil {

    private static final RestTemplate REST_TEMPLATE = new RestTemplate(Arrays.asList(new StringHttpMessageConverter(StandardCharsets.UTF_8),
            new MappingJackson2HttpMessageConverter()));

    private AbRestTemplateUtil() {
    }

    public static RestTemplate getRestTemplate(String url) {
        return REST_TEMPLATE;
    }

    /**
     * The URL to call: a path starting with "/" goes to the server of the current request; others stay as given.
     */
    public static String tellUrl(String url) {
        HttpServletRequest request = AbRequestUtils.getHttpServletRequest();
        if (request == null || !StrUtil.startWith(url, "/")) {
            return url;
        }
        String requestUrl = request.getRequestURL().toString();
        return StrUtil.removeSuffix(requestUrl, request.getRequestURI()) + url;
    }
}
