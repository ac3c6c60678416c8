// Plain stand-in for Braze's com.appboy API: the month of a birth date.
package com.appboy.enums

enum class Month { JANUARY, FEBRUARY, MARCH, APRIL, MAY, JUNE, JULY, AUGUST, SEPTEMBER, OCTOBER, NOVEMBER, DECEMBER }
