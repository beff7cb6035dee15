package net.valrario.racer;

import javax.swing.ProgressMonitor;

import net.valrario.dbgui.App;
import net.valrario.util.Items;

/** Generate a report from the database using resources.
 * This class is an interface that generates reports using a provided
 * mechanism instead of the default generation mechanism.
 */
public interface ResourceReportCustom {
    /**
     * Writes the whole output for reportName into sb. The report's currentReportSection is already
     * set to reportName, so its getReportResource calls resolve against that section.
     */
    public void generate(StringBuffer sb, App app, ResourceReport report,
			   String reportName, Items queryItems,
			   Items queryOps, ProgressMonitor pm,
			   ReportOptions reportContext);
}
