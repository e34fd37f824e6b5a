/*
 * Stand-in for the DCloud uni-app runtime (a host runtime, not rebuilt here): the runtime's core,
 * as its status listener sees it.
 */
package io.dcloud.common.DHInterface;

public interface ICore {

    /** told by the runtime when its core is ready for a web app to start */
    interface ICoreStatusListener {

        void onCoreInitEnd(ICore coreHandler);
    }
}
