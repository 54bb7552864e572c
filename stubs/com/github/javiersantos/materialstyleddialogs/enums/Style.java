// Stand-in for com.github.javiersantos:material-styled-dialogs (not served): the header styles the app picks.
package com.github.javiersantos.materialstyleddialogs.enums;

public enum Style { HEADER_WITH_ICON, HEADER_WITH_TITLE }
