/*
 * Callbacks for a card transaction started through DeviceController.
 */
package cn.welvimex.tech.dadipos.controller;

import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.swiper.SwipResult;

public interface TransferListener extends EmvControllerListener {

    void onOpenCardreaderCanceled();

    /**
     * Delivers the result of a magnetic stripe swipe.
     */
    void onSwipMagneticCard(SwipResult result);
}
