#!/bin/bash
# Stand-in: writes a Paraver trace (PREFIX.prv, .pcf, .row) of the tasks the runcompss stand-in ran,
# from $COMPSS_STATE/events: one thread line per concurrently running task slot, a Running state and a
# task event (method number) for each task. Usage: trace.sh PREFIX
set -eu
PREFIX="$1"
START="$(cat "$COMPSS_STATE/start")"
END="$(date +%s%3N)"
HOST="$COMPSS_HOST"

awk -v t0="$START" -v tend="$END" -v prv="$PREFIX.prv" -v pcf="$PREFIX.pcf" -v host="$HOST" '
	{ sig = $5 }
	$1 == "S" { n++; id[n] = $2; b[$2] = ($3 - t0) * 1000000; s[$2] = sig
		if (!(sig in m)) { m[sig] = ++nm; ms[nm] = sig } }
	$1 == "E" { e[$2] = ($3 - t0) * 1000000 }
	END {
		ftime = (tend - t0) * 1000000; threads = 1
		# a task takes the lowest thread line that is free at its start
		for (i = 1; i <= n; i++) {
			j = id[i]; if (!(j in e)) e[j] = ftime
			for (t = 1; t in busy && busy[t] > b[j]; t++) ;
			busy[t] = e[j]; th[j] = t; if (t > threads) threads = t
		}
		printf "#Paraver (%s):%.0f_ns:1(%d):1:1(%d:1)\n", strftime("%d/%m/%y at %H:%M"), ftime, threads, threads > prv
		for (i = 1; i <= n; i++) {
			j = id[i]; t = th[j]
			printf "1:%d:1:1:%d:%.0f:%.0f:1\n", t, t, b[j], e[j] > prv
			printf "2:%d:1:1:%d:%.0f:8000000:%d\n", t, t, b[j], m[s[j]] > prv
			printf "2:%d:1:1:%d:%.0f:8000000:0\n", t, t, e[j] > prv
		}
		print "DEFAULT_OPTIONS\n\nLEVEL               THREAD\nUNITS               NANOSEC\n" > pcf
		print "STATES\n0    Idle\n1    Running\n\nSTATES_COLOR\n0    {117,195,255}\n1    {0,0,255}\n" > pcf
		print "EVENT_TYPE\n0    8000000    Task\nVALUES\n0      End" > pcf
		for (k = 1; k <= nm; k++) printf "%d      %s\n", k, ms[k] > pcf
		print threads
	}' "$COMPSS_STATE/events" > "$COMPSS_STATE/threads"
THREADS="$(cat "$COMPSS_STATE/threads")"
{
	echo "LEVEL CPU SIZE $THREADS"
	for t in $(seq 1 "$THREADS"); do echo "$t.$HOST"; done
	echo
	echo "LEVEL NODE SIZE 1"
	echo "$HOST"
	echo
	echo "LEVEL THREAD SIZE $THREADS"
	for t in $(seq 1 "$THREADS"); do echo "THREAD 1.1.$t"; done
} > "$PREFIX.row"
