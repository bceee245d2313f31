/*
 * Message carrying a document renderer plus a flag for whether viewing should start. The renderer
 * is either passed in, built as a NativeDocumentRenderer around a stream, or null via stopViewing.
 * Both fields are set only during construction.
 */
package org.zalmero.sign;

import com.dallavo.opensignatureapi.renderer.NativeDocumentRenderer;

import java.io.InputStream;

public class ApplyDocumentRenderer extends BaseMessage {
    private final DocumentRenderer documentRenderer;
    /**
     * Defaults to true, and only the three-argument constructor changes it.
     */
    private Boolean startDocViewing = true;

    public ApplyDocumentRenderer (DocumentRenderer documentRenderer) {
        this.documentRenderer = documentRenderer;
    }

    public ApplyDocumentRenderer (InputStream file) {
        this.documentRenderer = new NativeDocumentRenderer(file);
    }

    public ApplyDocumentRenderer(InputStream file, Boolean startDocViewing) {
        this.startDocViewing = startDocViewing;
        this.documentRenderer = new NativeDocumentRenderer(file);
    }

    public static ApplyDocumentRenderer stopViewing() {
        // The cast is needed because a bare null matches both single-argument constructors, making
        // the call ambiguous.
        return new ApplyDocumentRenderer((DocumentRenderer) null);
    }

    public DocumentRenderer getDocumentRenderer () {
        return documentRenderer;
    }

    public Boolean getStartDocViewing() {
        return startDocViewing;
    }


}
