/*
 * Keeps the Spring context in a static field once Spring sets it, so code without injection can
 * look beans up by type through getBean.
 */
package com.vmware.hms.o11n.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ApplicationContextProvider implements ApplicationContextAware {
    private static ApplicationContext _applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        _applicationContext = applicationContext;
    }

    /**
     * Before Spring has called setApplicationContext the field is null, so this call fails.
     */
    public static <T> T getBean(Class<T> clazz) {
        return _applicationContext.getBean(clazz);
    }
}
