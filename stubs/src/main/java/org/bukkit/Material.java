// Stand-in for the Spigot API: the item kinds that ManageAFK's menus use.
package org.bukkit;

public enum Material { ARROW, BARRIER, CLOCK, LIME_DYE, PAPER, PLAYER_HEAD }
