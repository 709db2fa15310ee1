/*
 * Shows a four-step Spanish guide in a dialog, building the whole view tree in code once and
 * keeping references to the heading, message, note, counter, progress bar and navigation buttons.
 * Each step's text comes from the same index of TITLES, MESSAGES and NOTES, and refresh rewrites
 * those views whenever step changes. Skip, the last next, or a cancel all run completed. On short
 * screens or large font scales the whole dialog scrolls; otherwise only the content scrolls. show
 * then sizes the window and secures it.
 */
package com.lorrenia.vpn.android;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

final class ConnectionGuideDialog extends Dialog {
    static final String PREFERENCES = "connection-guide";
    static final String SEEN = "seen-v1";

    static final int INK = 0xFF041836;
    private static final int MUTED = 0xFF70839A;
    static final int BLUE = 0xFF075BE8;
    /**
     * TITLES, MESSAGES and NOTES are parallel arrays indexed by step and must keep the same
     * length. The step count, progress maximum and last-step check all come from TITLES.length.
     */
    private static final String[] TITLES = {
        "Tu conexión, más tranquila.",
        "Una barrera frente al fraude.",
        "¿Un sitio no carga?",
        "Tú decides cómo seguir."
    };
    private static final String[] MESSAGES = {
        "Al pulsar Conectar, creamos un camino cifrado entre tu teléfono y un servidor de Brightline. Desde allí, tu tráfico protegido sale a Internet.",
        "Revisamos el dominio, es decir, el nombre del sitio, con la información de riesgo de Brightline. Si detectamos peligro, bloqueamos el acceso y generamos una alerta.",
        "Puede ser un bloqueo de protección, pero también un problema de la página o de tu conexión. Con la VPN conectada, revisa el sitio en el portal de alertas de Brightline: dns.brightline.example.",
        "En el portal, lee el motivo de la alerta. Si reconoces el sitio y decides continuar, elige la opción de aceptar el riesgo y confirma. Si la opción está disponible, el permiso dura 5 minutos para ese dominio y tu perfil; después vuelve a aplicarse la evaluación habitual."
    };
    private static final String[] NOTES = {
        "Tu teléfono → Brightline → Internet. La protección se aplica mientras aparece Conexión protegida. Para mantener el bloqueo si se corta la VPN, revisa Protección permanente / Ajustes de VPN en el inicio.",
        "No leemos el contenido de tus páginas HTTPS. Reducimos riesgos, pero ningún sistema puede garantizar que todos los sitios sean seguros.",
        "Esta versión de Android no tiene un panel de alertas integrado. El portal requiere el código de acceso de tu perfil, no tu licencia. Si no tienes ese acceso, pide ayuda a soporte. Si no hay alerta, prueba otra página o revisa tu Wi-Fi.",
        "Aceptar el riesgo no convierte al sitio en seguro. Si tienes dudas, no continúes ni ingreses claves, datos personales o de pago. No aceptes un riesgo solo para que una página cargue."
    };

    private final Activity activity;
    private final Runnable completed;
    private final Typeface body;
    private final ScrollView scroll;
    private final TextView heading;
    private final TextView message;
    private final TextView note;
    private final TextView counter;
    private final ProgressBar progress;
    private final Button back;
    private final Button next;
    /**
     * step is zero-based and stays between 0 and TITLES.length - 1, held there by the constructor
     * clamp and the button guards.
     */
    private int step;

    ConnectionGuideDialog(Activity activity, int startStep, Runnable completed) {
        super(activity, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        this.activity = activity;
        this.completed = completed;
        body = activity.getResources().getFont(R.font.manrope_family);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Short screens or large fonts scroll the whole dialog instead of only the content.
        boolean compact = metrics.heightPixels / metrics.density < 600f
            || activity.getResources().getConfiguration().fontScale > 1.4f;
        // Clamps startStep, so -3 becomes 0 and 9 becomes 3, and refresh never indexes past the
        // arrays.
        step = Math.max(0, Math.min(startStep, TITLES.length - 1));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside taps are ignored, but a back-key cancel still ends the guide through the cancel
        // listener.
        setCanceledOnTouchOutside(false);
        // dismiss in finishGuide does not fire this cancel listener, so completed runs once on
        // either exit path.
        setOnCancelListener(dialog -> completed.run());

        LinearLayout root = column();
        root.setPadding(dp(24), dp(24), dp(24), dp(20));
        GradientDrawable shell = new GradientDrawable();
        shell.setColor(0xFFF8FBFF);
        shell.setCornerRadius(dp(24));
        root.setBackground(shell);

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView eyebrow = text("BRIGHTLINE / TU CONEXIÓN", 11, BLUE);
        eyebrow.setTypeface(body, Typeface.BOLD);
        // Zero width with weight 1 lets the label fill the space left beside the skip button.
        top.addView(eyebrow, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button skip = button("Omitir", false);
        skip.setContentDescription("Cerrar la guía y volver al inicio");
        skip.setOnClickListener(view -> finishGuide());
        top.addView(skip);
        root.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        // The ScrollView exists in both modes because refresh always posts to it. It wraps content
        // normally, and wraps root when compact.
        scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        LinearLayout content = column();
        content.setPadding(0, dp(18), 0, dp(24));
        ImageView shield = new ImageView(activity);
        shield.setImageResource(R.drawable.ic_shield);
        shield.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams shieldParams = new LinearLayout.LayoutParams(dp(60), dp(60));
        shieldParams.bottomMargin = dp(18);
        content.addView(shield, shieldParams);
        TextView topic = text("CONOCE TU PROTECCIÓN", 11, BLUE);
        topic.setTypeface(body, Typeface.BOLD);
        add(content, topic, 0);
        heading = text("", 27, INK);
        heading.setTypeface(activity.getResources().getFont(R.font.sora_family));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
        add(content, heading, 16);
        message = text("", 15, INK);
        message.setLineSpacing(dp(4), 1);
        add(content, message, 18);
        note = text("", 13, INK);
        note.setPadding(dp(16), dp(16), dp(16), dp(16));
        note.setLineSpacing(dp(3), 1);
        GradientDrawable card = new GradientDrawable();
        card.setColor(0xFFEAF2FF);
        card.setCornerRadius(dp(14));
        note.setBackground(card);
        add(content, note, 18);
        // Compact puts content straight into root, which the scroll then wraps; otherwise content
        // scrolls alone and takes the remaining height through weight 1.
        if (compact) {
            root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        } else {
            scroll.addView(content);
            root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        }

        counter = text("", 12, MUTED);
        add(root, counter, 10);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // The maximum equals the step count and refresh sets step + 1, so the bar shows 1 of 4 at
        // the start and is full on the last step.
        progress.setMax(TITLES.length);
        progress.setProgressTintList(ColorStateList.valueOf(BLUE));
        add(root, progress, 8);

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        back = button("Atrás", false);
        back.setOnClickListener(view -> {
            if (step > 0) {
                step--;
                refresh();
            }
        });
        actions.addView(back);
        // The weighted empty view pushes next to the right. next's weight of 3 against the
        // spacer's 1 gives it three quarters of the width left after back.
        actions.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        next = button("Siguiente", true);
        next.setOnClickListener(view -> {
            if (step == TITLES.length - 1) finishGuide();
            else {
                step++;
                refresh();
            }
        });
        actions.addView(next, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 3));
        add(root, actions, 12);
        TextView legal = text("Esta guía no activa la VPN ni acepta riesgos por ti.", 11, MUTED);
        add(root, legal, 12);

        if (compact) {
            scroll.addView(root);
            setContentView(scroll);
        } else {
            setContentView(root);
        }
        // The first refresh fills the initially empty text views for the clamped start step.
        refresh();
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        if (window == null) return;
        // The transparent window background lets the rounded corners of the shell drawable show.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // FLAG_SECURE keeps the guide out of screenshots and non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width is at most 480 dp with 12 dp spare each side, and height at most 680 dp with 100
        // dp spare; a 360 dp-wide screen gets min(480, 336) = 336 dp.
        window.setLayout(
            Math.min(dp(480), metrics.widthPixels - dp(24)),
            Math.min(dp(680), metrics.heightPixels - dp(100))
        );
    }

    /**
     * Returns the zero-based step, the same range the constructor accepts as startStep.
     */
    int currentStep() { return step; }

    private void finishGuide() {
        completed.run();
        dismiss();
    }

    /**
     * Every change to step must be followed by refresh, the only place the step-dependent views
     * are updated; for step 0 the counter reads Paso 1 de 4.
     */
    private void refresh() {
        heading.setText(TITLES[step]);
        message.setText(MESSAGES[step]);
        note.setText(NOTES[step]);
        counter.setText("Paso " + (step + 1) + " de " + TITLES.length);
        progress.setProgress(step + 1);
        back.setEnabled(step > 0);
        next.setText(step == TITLES.length - 1 ? "Entendido, ir al inicio" : "Siguiente");
        // Posted so the reset runs after the new text is laid out, returning each step to the top;
        // when compact this scrolls the whole dialog.
        scroll.post(() -> scroll.scrollTo(0, 0));
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * The one-argument setTextSize treats sizeSp as scaled pixels, so the text follows the user's
     * font scale.
     */
    private TextView text(String value, int sizeSp, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setTypeface(body);
        return view;
    }

    private Button button(String value, boolean primary) {
        Button button = new Button(activity);
        button.setText(value);
        button.setAllCaps(false);
        button.setTypeface(body, Typeface.BOLD);
        button.setTextSize(13);
        button.setTextColor(primary ? Color.WHITE : BLUE);
        button.setMinHeight(dp(48));
        // Both minimum widths are cleared so short labels such as Atrás are not widened, while the
        // 48 dp minimum height keeps a usable touch target.
        button.setMinimumWidth(0);
        button.setMinWidth(0);
        button.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable background = new GradientDrawable();
        background.setColor(primary ? BLUE : Color.TRANSPARENT);
        background.setCornerRadius(dp(13));
        button.setBackground(background);
        return button;
    }

    private void add(LinearLayout parent, View view, int topDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(topDp);
        parent.addView(view, params);
    }

    /**
     * Converts dp to pixels with rounding, so 24 dp at density 2.75 gives 66 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
