/*
 * Handles an ApplyDocumentRenderer message and acts as the renderer's listener. A null renderer
 * stops the device's viewer. A non-null renderer either stops the existing viewer or creates a new
 * SoDefaultDocumentViewer and stores it on the device. The handler then attaches the renderer to
 * the device, subscribes itself to renderer events and can start viewing on the device executor.
 * The viewer field is shared between handle and the two listener callbacks, which re-render only
 * through it.
 */
package com.dallavo.opensignatureapi.device.messagehandlers;

import com.dallavo.opensignatureapi.device.SoSigningDevice;
import com.dallavo.opensignatureapi.device.messages.MessageReceiver;
import com.dallavo.opensignatureapi.helpers.SoLogger;
import com.dallavo.opensignatureapi.viewer.SoDefaultDocumentViewer;

import java.util.logging.Logger;

import org.zalmero.sign.ApplyDocumentRenderer;
import org.zalmero.sign.BaseMessage;
import org.zalmero.sign.DocumentRenderer;
import org.zalmero.sign.DocumentRendererListener;

public class ApplyDocumentRendererMessageHandler extends AbstractMessageHandler implements DocumentRendererListener {

    private Logger log = SoLogger.getLogger(this.getClass().getName());
    /**
     * Set only when this handler creates the viewer. Until then both listener callbacks do
     * nothing.
     */
    private SoDefaultDocumentViewer viewer;

    public ApplyDocumentRendererMessageHandler() {
        log.fine("new ApplyDocumentRendererMessageHandler");
    }

    @Override
    public void totalPageCountChanged(DocumentRendererListener.TotalPageCountChangedEvent e) {
        log.fine("totalPageCountChanged called");
        if (viewer != null) {
            viewer.forceRender();
        }
    }

    @Override
    public void pageContentsChanged(DocumentRendererListener.PageContentsChangedEvent e) {
        log.fine("pageContentsChanged called");
        if (viewer != null) {
            // Only render if this page is currently displayed
            if (e.getPageIndex() == viewer.getCurrentPage()) {
                viewer.forceRender();
            }
        }
    }

    @Override
    public void handle(MessageReceiver receiver, BaseMessage message) {
        log.fine("handling ApplyDocumentRendererMessage");
        DocumentRenderer renderer = ((ApplyDocumentRenderer) message).getDocumentRenderer();
        SoSigningDevice signingDevice = (SoSigningDevice) receiver;
        if (renderer == null) {
            log.fine("renderer is null");
            if (signingDevice.getDocumentViewer() != null) {
                signingDevice.getDocumentViewer().stopViewing();
            }
        } else {
            log.fine("renderer is set, start viewer");
            if (signingDevice.getDocumentViewer() != null) {
                // An existing viewer is stopped and kept. A new viewer is built only when the
                // device has none.
                signingDevice.getDocumentViewer().stopViewing();
            } else {
                viewer = new SoDefaultDocumentViewer(renderer, signingDevice);
                if (signingDevice.getConfiguration() != null && signingDevice.getConfiguration().getDocViewInitialZoom() != null) {
                    // The zoom is applied before the viewer is stored on the device and possibly
                    // submitted, so it is in place before viewing starts.
                    viewer.setZoomLevel(signingDevice.getConfiguration().getDocViewInitialZoom());
                }
                signingDevice.setDocumentViewer(viewer);
            }
            signingDevice.setRenderer(renderer);
            // Each message with a renderer adds this handler as a listener again.
            renderer.addListener(this);
            if (((ApplyDocumentRenderer) message).getStartDocViewing()) {
                // Viewing runs on the device's executor, so handle returns without waiting for it.
                signingDevice.getThreadExecuter().submit(viewer);
            }
        }
    }

}
