/*
 * Checks StudentTotals on small worked cases: fees summed in hundredths, marks as one percentage
 * over all maximums, and attendance counted over school days only.
 */
package com.calralia.pathsala;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StudentTotalsTest {
  @Test public void feesAddInHundredthsAndSplitIntoPendingOrCredit() {
    StudentTotals totals = new StudentTotals();
    totals.addFee("charge", 12.5);
    totals.addFee("payment", 10.25);
    totals.addFee("discount", 1);
    totals.addFee("refund", 99);
    // 1250 - 1025 - 100 = 125 hundredths pending, and the refund of 99 changes nothing.
    assertEquals(125, totals.pending());
    assertEquals(0, totals.credit());
    totals.addFee("payment", 5);
    assertEquals(0, totals.pending());
    // A further 500 off takes 125 to -375, which shows as credit with nothing pending.
    assertEquals(375, totals.credit());
  }

  @Test public void marksPercentOverAllMaximums() {
    StudentTotals totals = new StudentTotals();
    assertEquals(0, totals.marksPercent(), 0);
    totals.addMarks(46, 50);
    totals.addMarks(82, 100);
    assertEquals(128 * 100.0 / 150, totals.marksPercent(), 1e-9);
  }

  @Test public void lateCountsPresentAndHolidaysAreNoSchoolDays() {
    StudentTotals totals = new StudentTotals();
    assertEquals(0, totals.attendancePercent(), 0);
    for (String status : new String[] { "present", "late", "absent", "leave", "holiday", "unknown" }) totals.addAttendance(status);
    // Present and late count as attended, absent and leave as missed, and holiday and unknown are
    // not counted: 2 of 4 is 50%.
    assertEquals(4, totals.schoolDays());
    assertEquals(50, totals.attendancePercent(), 1e-9);
  }
}
