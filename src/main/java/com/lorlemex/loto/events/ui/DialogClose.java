package com.lorlemex.loto.events.ui;

/**
 * Сообщение для закрытия диалогового окна
 */
public class DialogClose {}
