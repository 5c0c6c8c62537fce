package com.ixdenix.ags.model

// 架次航线
class SortieRoute(val route: List<String>?)
