package com.vellalin.base.common.utils;

import cn.hutool.core.util.StrUtil;
import org.springframework.web.client.RestTemplate;

import javax.servlet.http.HttpServletRequest;

/**
 * Replacement for the platform's REST client helper: one plain RestTemplate for every URL.
 */
public final class AbRestTemplateUtil {

    private static final RestTemplate REST_TEMPLATE = new RestTemplate();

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
