package de.welreren.rs.client.production;

import de.welreren.rs.core.api.system.InterruptController;

import java.io.File;

/**
 * Three ways to find a production bundle, each with an overload taking aAuthenticated. In
 * ProductionBundleFetcherCached, the short form passes false.
 */
public interface ProductionBundleFetcher {

    /**
     * @param aDestination a directory where to store the fetched production-bundle
     * @param aContract the docxworld-contract
     * @param aController an interruptController
     */
    public ProductionBundleFetchResult fetchProductionBundleByDocxworldContract(File aDestination, String aContract, InterruptController aController) throws Exception;
    /**
     * Same lookup with an explicit aAuthenticated flag.
     */
    public ProductionBundleFetchResult fetchProductionBundleByDocxworldContract(File aDestination, String aContract, InterruptController aController, boolean aAuthenticated) throws Exception;

    /**
     * @param aDestination a directory where to store the fetched production-bundle
     * @param aName the link-name
     * @param aController an interruptController
     */
    public ProductionBundleFetchResult fetchProductionBundleByLinkName(File aDestination, String aName, InterruptController aController) throws Exception;
    /**
     * Same lookup with an explicit aAuthenticated flag.
     */
    public ProductionBundleFetchResult fetchProductionBundleByLinkName(File aDestination, String aName, InterruptController aController, boolean aAuthenticated) throws Exception;

    /**
     * @param aDestination a directory where to store the fetched production-bundle
     * @param aBundleID the productionBundleID
     * @param aController an interruptController
     */
    public ProductionBundleFetchResult fetchProductionBundleByID(File aDestination, String aBundleID, InterruptController aController) throws Exception;
    /**
     * Same lookup with an explicit aAuthenticated flag.
     */
    public ProductionBundleFetchResult fetchProductionBundleByID(File aDestination, String aBundleID, InterruptController aController, boolean aAuthenticated) throws Exception;

}
