/*
 * Two constants grading evidence as either sufficient or insufficient.
 */
package org.evrivel.experiment;

public enum EvidenceQuality {
    SUFFICIENT,
    INSUFFICIENT
}
