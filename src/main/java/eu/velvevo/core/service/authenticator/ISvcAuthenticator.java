package eu.velvevo.core.service.authenticator;

import eu.velvevo.core.service.IService;

/**
 * The authenticator service of a universe, at the code "authenticator".
 */
public interface ISvcAuthenticator extends IService {
}
