# Part of the Windows stand-in under stubs/windows (sourced by its tools, not run): where the
# stand-in registry and task store live. VC_WINDOWS_STUB_STATE names the folder, so every try and
# every test can start clean. Registry keys are folders, each value one file holding its name,
# type and data on three lines; keys and value names are stored lowercased, as Windows ignores case.
STUB_STATE="${VC_WINDOWS_STUB_STATE:-${TMPDIR:-/tmp}/vc-windows-stub-state}"
STUB_TASKS="$STUB_STATE/tasks"

# HKCU\Software\X -> HKEY_CURRENT_USER\Software\X
full_key_name() {
  local root="${1%%\\*}" rest=""
  [[ "$1" == *\\* ]] && rest="\\${1#*\\}"
  case "${root^^}" in
    HKCU) root=HKEY_CURRENT_USER ;;
    HKLM) root=HKEY_LOCAL_MACHINE ;;
  esac
  printf '%s%s' "${root^^}" "$rest"
}

key_dir() {
  local name
  name=$(full_key_name "$1")
  name="${name,,}"
  printf '%s/registry/%s' "$STUB_STATE" "${name//\\//}"
}

# The data of value $2 under key folder $1, or nothing when it is absent.
value_data() {
  [ -f "$1/${2,,}.value" ] && sed -n 3p "$1/${2,,}.value"
}
