package com.valreVel.cloudPlayer;

import unnamed.RouteLog;

/**
 * The artwork service's and player screen's name for the app's logger (RouteLog).
 */
public class AppLog extends RouteLog {
}
