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
	 * Destinations of factory "spring": the bean named by the destination's source (or its id).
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
			return WebApplicationContextUtils.getRequiredWebApplicationContext(FlexContext.getServletContext())
				.getBean(aInstance.getSource());
		}
	}
}
