package app.ixverix.k7iii94n8nkzami3r5v69.ui.screens
