package res

import com.caldato.na68.R

object ThemeIds {
    const val appTheme = R.style.AppTheme
}
