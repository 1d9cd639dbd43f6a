/*
 * Accumulates one student's fee, marks and attendance totals, holding money in hundredths as longs
 * so each entry is rounded once.
 */
package com.calralia.pathsala;

final class StudentTotals {
  long fees;
  long paid;
  long discount;
  double scored;
  double maximum;
  int present;
  int absent;
  int leave;
  int holiday;

  void addFee(String type, double amount) {
    // An amount of 19.99 becomes 1999; unrecognised types are ignored, and a null type throws from
    // the string switch.
    long cents = Math.round(amount * 100);
    switch (type) { case "charge": fees += cents; break; case "payment": paid += cents; break; case "discount": discount += cents; break; default: break; }
  }
  /**
   * A positive balance is owed and a negative one is credit: fees 5000, discount 500 and paid 6000
   * give -1500, so credit is 1500.
   */
  long balance() { return fees - discount - paid; }
  long pending() { return Math.max(0, balance()); }
  long credit() { return Math.max(0, -balance()); }

  void addMarks(double awarded, double max) { scored += awarded; maximum += max; }
  double marksPercent() { return maximum > 0 ? scored * 100 / maximum : 0; }

  void addAttendance(String status) {
    // Late counts as present, and holidays are tallied but left out of school days.
    switch (status) { case "present": case "late": present++; break; case "absent": absent++; break; case "leave": leave++; break; case "holiday": holiday++; break; default: break; }
  }
  int schoolDays() { return present + absent + leave; }
  /**
   * With 18 present, 2 absent and 0 leave, the result is 90.0; with no school days it is 0.
   */
  double attendancePercent() { return schoolDays() > 0 ? present * 100.0 / schoolDays() : 0; }
}
