package unnamed;

import calrarel.CalraRel;

/**
 * The interface strings of both families, by id: getString(Labels.CANCEL) gives the text.
 */
public final class Labels
{
    /** Soft key and button labels. */
    public static final int YES = 0;
    public static final int NO = 1;
    public static final int CANCEL = 2;
    public static final int CLOSE = 3;
    public static final int RETRY = 4;
    public static final int ACCEPT = 5;
    public static final int ACTION = 6;
    public static final int CONTINUE = 7;
    public static final int HELP = 8;
    public static final int DETAILS = 9;
    public static final int SAVE = 10;
    public static final int DELETE = 11;
    public static final int ADD = 12;
    public static final int ALERT = 13;
    /** Text box commands: insert at the saved caret, and paste the copied text. */
    public static final int INSERT = 14;
    public static final int PASTE = 15;
    /** Chat notice, followed by the time the chat went quiet. */
    public static final int IDLE_WARNING = 16;
    /** Title of the status editor. */
    public static final int STATUS_PROMPT = 17;
    /** SMS report; SMS_TEMPLATE has the markers <text> and <phone> that the sender fills. */
    public static final int SMS_TITLE = 18;
    public static final int SMS_ERROR = 19;
    public static final int SMS_TEMPLATE = 20;
    /** Connection error, followed by ": " and the exception. */
    public static final int WRITE_ERROR = 21;

    /**
     * Indexed by the id constants above, so the order of newTexts must match them one to one. A
     * new label needs its constant and its text at the same position.
     */
    private static String[] texts;

    static
    {
        CalraRel.classLoaded("ab");
        texts = newTexts();
    }

    private static String[] newTexts()
    {
        return new String[] {
            "Да",
            "Нет",
            "Отмена",
            "Закрыть",
            "Повторить",
            "Принять",
            "Действия",
            "Далее",
            "Помощь",
            "Подробнее",
            "Сохранить",
            "Удалить",
            "Добавить",
            "Тревога",
            "Вставить",
            "Из буфера",
            "Нет сообщений с",
            "Ваш статус",
            "Отправка SMS",
            "Не удалось отправить SMS",
            "Текст <text> на номер <phone>",
            "Ошибка связи"
        };
    }

    /**
     * An id outside 0..21 throws ArrayIndexOutOfBoundsException. After staticSuperCleaningRoutine
     * the array is null until staticClinitSuperClone rebuilds it.
     */
    public static String getString(int id)
    {
        return texts[id];
    }

    /**
     * Does the same work as the static initializer, so labels are usable again after
     * staticSuperCleaningRoutine.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("ab");
        texts = newTexts();
    }

    public static void staticSuperCleaningRoutine()
    {
        texts = null;
    }
}
