package com.example.mygps_rtk2;

/**
 * Ресурсы приложения: цвета, изображения, id, макеты, строки, стили, xml.
 */
public final class R {
    // private-конструктор, чтобы нельзя было создать объект R()
    private R() {}

    // ---------- Блок с цветами ----------
    public static final class color {

        /** Чёрный цвет. */
        public static int black = 0x7f050021;

        /** Белый цвет. */
        public static int white = 0x7f0503b1;

        private color() {}
    }

    // ---------- Блок с изображениями ----------
    public static final class drawable {

        /** Фон иконки приложения. */
        public static int ic_launcher_background = 0x7f070093;

        /** Передний план иконки приложения. */
        public static int ic_launcher_foreground = 0x7f070094;

        private drawable() {}
    }

    // ---------- Блок с layout-ресурсами (XML-разметка) ----------
    public static final class layout {

        /** Основной экран приложения. */
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    // ---------- Блок с id элементов ----------
    public static final class id {
        // ---------- Общие элементы ----------

        /** Надпись со статусом на главном экране. */
        public static int tvStatusMain   = 0x7f0801fe;

        /** Корневой контейнер вкладки "Главная". */
        public static int layoutMain     = 0x7f0800f8;

        /** Корневой контейнер вкладки "Настройки". */
        public static int layoutSettings = 0x7f0800f9;

        // ---------- Экран "Главная" — Bluetooth ----------

        /** Кнопка сканирования Bluetooth. */
        public static int btnScanBluetooth = 0x7f08006c;

        /** Список найденных устройств. */
        public static int spinnerDevices   = 0x7f0801af;

        // ---------- Экран "Главная" — чек-лист ----------

        /** Статус шага 1. */
        public static int tvStep1Status    = 0x7f0801ff;

        /** Статус шага 2. */
        public static int tvStep2Status    = 0x7f080200;

        /** Статус шага 3. */
        public static int tvStep3Status    = 0x7f080201;

        /** Статус шага 4. */
        public static int tvStep4Status    = 0x7f080202;

        /** Статус шага 5. */
        public static int tvStep5Status    = 0x7f080203;

        /** Кнопка запуска проверки. */
        public static int btnStartCheck    = 0x7f08006d;

        // ---------- Экран "Главная" — диагностика ----------

        /** Строка с качеством решения. */
        public static int tvDiagQuality    = 0x7f0801fb;

        /** Строка с горизонтальной точностью. */
        public static int tvDiagHoriz      = 0x7f0801fa;

        /** Строка с вертикальной точностью. */
        public static int tvDiagVert       = 0x7f0801fc;

        // ---------- Экран "Главная" — лог ----------

        /** Текст для вывода сообщений лога. */
        public static int tvLog            = 0x7f0801fd;

        /** Прокручиваемый контейнер лога. */
        public static int scrollLog        = 0x7f08018e;

        // ---------- Экран "Настройки" ----------

        /** Кнопка "Назад" к "Главной". */
        public static int btnBackMain        = 0x7f080069;

        /** Кнопка выхода из приложения. */
        public static int btnExitApp         = 0x7f08006a;

        /** Кнопка перехода к настройкам. */
        public static int btnGoSettings      = 0x7f08006b;

        private id() {}
    }

    // ---------- Блок с иконками (mipmap) ----------
    public static final class mipmap {

        /** Иконка приложения. */
        public static int ic_launcher = 0x7f0d0000;

        /** Передний план иконки приложения. */
        public static int ic_launcher_foreground = 0x7f0d0001;

        /** Круглая иконка приложения. */
        public static int ic_launcher_round = 0x7f0d0002;

        private mipmap() {}
    }

    // ---------- Блок со строками (strings.xml) ----------
    public static final class string {
        public static int app_name = 0x7f0f001c;

        private string() {}
    }

    // ---------- Блок со стилями/темами ----------
    public static final class style {

        // Базовая тема приложения
        public static int Base_Theme_MYGPS_RTK2 = 0x7f100058;

        // Основная тема приложения
        public static int Theme_MYGPS_RTK2 = 0x7f10026c;

        private style() {}
    }

    // ---------- Блок с xml-ресурсами ----------
    public static final class xml {

        /** Правила резервного копирования. */
        public static int backup_rules = 0x7f120000;

        /** Правила извлечения данных. */
        public static int data_extraction_rules = 0x7f120001;

        private xml() {}
    }
}
