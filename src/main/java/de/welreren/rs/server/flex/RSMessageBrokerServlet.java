package de.welreren.rs.server.flex;

import flex.messaging.FactoryInstance;
import flex.messaging.FlexContext;
import flex.messaging.FlexFactory;
import flex.messaging.MessageBroker;
import flex.messaging.MessageBrokerServlet;
import flex.messaging.config.ConfigMap;
import flex.messaging.security.LoginCommand;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import de.welreren.rs.auth.api.security.RSAuthenticationTokenService;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * The BlazeDS message broker of the Flex clients, handed the Spring beans it needs: the login
 * command (bean rsLoginCommand, which logs in through the authentication manager) and, through
 * {@link SpringFactory}, the beans behind the remoting destinations.
 */
public class RSMessageBrokerServlet extends MessageBrokerServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void init(ServletConfig aConfig) throws ServletException {
		super.init(aConfig);
		LoginCommand loginCommand = (LoginCommand) WebApplicationContextUtils
			.getRequiredWebApplicationContext(aConfig.getServletContext()).getBean("rsLoginCommand");
		MessageBroker.getMessageBroker(null).getLoginManager().setLoginCommand(loginCommand);
	}

	/**
	 * Destinations of factory "spring": the bean named by the destination's source (or its id). The
	 * call runs with the user whose token the log-in left on the Flex client (as RSSecureRequestFilter
	 * does for the Java clients), or with none.
	 */
	public static class SpringFactory implements FlexFactory {

		public void initialize(String aId, ConfigMap aProperties) {
		}

		public FactoryInstance createFactoryInstance(String aId, ConfigMap aProperties) {
			FactoryInstance instance = new FactoryInstance(this, aId, aProperties);
			instance.setSource(aProperties.getPropertyAsString(SOURCE, aId));
			return instance;
		}

		public Object lookup(FactoryInstance aInstance) {
			WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(FlexContext.getServletContext());
			String token = FlexContext.getFlexClient() == null ? null : (String) FlexContext.getFlexClient().getAttribute("rs-token");
			SecurityContext security = SecurityContextHolder.createEmptyContext();
			if (token != null) {
				security.setAuthentication(((RSAuthenticationTokenService) context.getBean("rsAuthenticationTokenService")).getByToken(token));
			}
			SecurityContextHolder.setContext(security);
			return context.getBean(aInstance.getSource());
		}
	}
}
