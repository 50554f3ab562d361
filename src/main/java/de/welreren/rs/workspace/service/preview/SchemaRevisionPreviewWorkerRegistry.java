/*
 * Binds the generic worker registry to the preview worker factory type without adding behavior.
 */
package de.welreren.rs.workspace.service.preview;

import de.welreren.rs.job.service.worker.WorkerRegistry;

public class SchemaRevisionPreviewWorkerRegistry extends WorkerRegistry<SchemaRevisionPreviewWorkerFactory> {


}
