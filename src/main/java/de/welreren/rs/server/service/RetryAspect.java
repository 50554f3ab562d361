/*
 * Wraps an intercepted call and repeats it after a failure, with up to retries extra attempts and
 * a pause before each one. The pause is cut short as soon as the Spring web application context is
 * no longer both active and running, so a shutdown ends the retries early. The last failure is
 * then rethrown wrapped in an Exception.
 */
package de.welreren.rs.server.service;

import de.welreren.rs.core.api.system.InterruptController;
import de.welreren.rs.core.service.RSAbstractService;
import de.welreren.rs.core.util.CoreUtil;

import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class RetryAspect extends RSAbstractService implements ApplicationContextAware{
    private int retries;
    private long sleep=1000;
    private ApplicationContext context;

    public Object retryCall(final ProceedingJoinPoint aCall) throws Exception {
        Throwable thr=null;
        final XmlWebApplicationContext ctx = (XmlWebApplicationContext) context;
        boolean nonInterrupted=true;
        // i runs from 0 to retries, so retries=2 gives three calls: the first at once and the
        // other two after a pause. With retries below zero no call is made and the thrown
        // Exception wraps null.
        for(int i=0;i<=retries;i++){
            try {
                if(i>0){
                    // Passes sleep divided by 1000, so the default 1000 becomes 1, with a
                    // controller that CoreUtil.sleep can poll; a false result means the wait ended
                    // early.
                    nonInterrupted=CoreUtil.sleep(sleep/1000,new InterruptController() {

                        @Override
                        public boolean isInterrupted() {
                            if(ctx.isActive() && ctx.isRunning()){
                                return false;
                            }
                            return true;
                        }
                    });
                    if(!nonInterrupted){
                        throw new Exception("retry interrupted by closed context");
                    }
                    Object call=aCall.proceed();
                    log.info("trial number["+(i+1)+"/"+retries+"] succeeded");
                    return call;
                }else{
                    return aCall.proceed();
                }
            } catch (Throwable t) {
                log.warn("trial number["+(i+1)+"/"+retries+"] failed : "+t.getMessage());
                thr=t;
                // The interruption exception thrown above also lands here, so it becomes thr and
                // ends the loop without another call.
                if(!nonInterrupted){
                    break;
                }
            }
        }
        throw new Exception(thr);
    }

    public void setRetries(final int aRetries) {
        this.retries = aRetries;
    }

    public void setSleep(final long aSleep) {
        this.sleep = aSleep;
    }

    @Override
    public void setApplicationContext(final ApplicationContext aCtx) throws BeansException {
        context=aCtx;
    }
}
