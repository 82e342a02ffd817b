#!/bin/bash
# Stand-in: shared part of the COMPSs runtime stand-in (sourced by runcompss and compss_task).
# Keeps the run's task record under $COMPSS_STATE and writes from it the files the service reads
# back from the VM user's home: monitor.xml (COMPSs monitor document) and <app>.dot (task graph).
#
# $COMPSS_STATE/events : "S <job> <start ms> <host> <signature>" and "E <job> <end ms> <exit code> <signature>"
# $COMPSS_STATE/access : "<job> <R|W> <file>" (declared task parameters, for the graph's data edges)
# $COMPSS_STATE/seq    : last job number handed out

now_ms() { date +%s%3N; }

# Appends a line to it.log. Errors are logged with err_log: the service greps it.log for "ERROR"
# (ConfigManager.COMPSs_EXEC_ERROR_TAG) to tell a failed run.
it_log() { echo "[$(date '+%H:%M:%S,%3N')] $*" >> "$COMPSS_ITLOG"; }

err_log() { it_log "[ERRMGR] - ERROR: $*"; }

xml_escape() { sed -e 's/&/\&amp;/g' -e 's/</\&lt;/g' -e 's/>/\&gt;/g' -e 's/"/\&quot;/g'; }

# Rewrites $COMPSS_MONITOR from the events (root COMPSsState, as the types of
# com.zalderen.pmes.types.compss.monitoring read it): task counts (Completed: ended with exit code 0),
# per-method statistics in ms, the resource.
# Called with the state lock held.
write_monitor() {
	local tmp="$COMPSS_MONITOR.tmp.$$"
	{
		echo '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>'
		echo '<COMPSsState>'
		awk '
			function esc(s) { gsub(/&/, "\\&amp;", s); gsub(/</, "\\&lt;", s); gsub(/>/, "\\&gt;", s); gsub(/"/, "\\&quot;", s); return s }
			{ sig = $5 }
			$1 == "S" { total++; running[$2] = 1; start[$2] = $3
				if (!(sig in seen)) { seen[sig] = 1; order[++nsig] = sig } }
			$1 == "E" { delete running[$2]; done++
				if ($4 != 0) failed++
				t = $3 - start[$2]; cnt[sig]++; sum[sig] += t
				if (!(sig in mn) || t < mn[sig]) mn[sig] = t
				if (!(sig in mx) || t > mx[sig]) mx[sig] = t }
			END {
				inprog = 0; for (j in running) inprog++
				printf "  <TasksInfo>\n    <Application>\n"
				printf "      <TotalCount>%d</TotalCount>\n      <InProgress>%d</InProgress>\n", total, inprog
				printf "      <Completed>%d</Completed>\n    </Application>\n  </TasksInfo>\n", done - failed
				printf "  <CoresInfo>\n"
				for (i = 1; i <= nsig; i++) {
					s = order[i]; n = cnt[s] + 0
					printf "    <Core signature=\"%s\">\n", esc(s)
					printf "      <MeanExecutionTime>%d</MeanExecutionTime>\n", (n ? int(sum[s] / n) : 0)
					printf "      <MinExecutionTime>%d</MinExecutionTime>\n", (n ? mn[s] : 0)
					printf "      <MaxExecutionTime>%d</MaxExecutionTime>\n", (n ? mx[s] : 0)
					printf "      <ExecutedCount>%d</ExecutedCount>\n    </Core>\n", n
				}
				printf "  </CoresInfo>\n"
			}' "$COMPSS_STATE/events"
		# The master is the only resource: no worker VM was added, so nothing was spent on workers
		echo '  <ResourceInfo>'
		echo "    <Resource id=\"$(echo "$COMPSS_HOST" | xml_escape)\">"
		echo "      <CPU>$(nproc)</CPU>"
		echo "      <Memory>$(awk '/^MemTotal:/ { printf "%.1f", $2 / 1048576 }' /proc/meminfo)</Memory>"
		echo "      <Disk>$(df -Pk "$HOME" | awk 'NR == 2 { printf "%.1f", $2 / 1048576 }')</Disk>"
		echo "      <Status>$COMPSS_STATUS</Status>"
		for slot in $(seq 0 $(( $(nproc) - 1 ))); do echo "      <Slot id=\"$slot\"/>"; done
		echo '    </Resource>'
		echo '    <AccumulatedCost>0.0</AccumulatedCost>'
		echo '  </ResourceInfo>'
		echo '</COMPSsState>'
	} > "$tmp"
	mv -f "$tmp" "$COMPSS_MONITOR"
}

# Rewrites $COMPSS_GRAPH: one node per task, coloured by method, an edge from the last writer of
# a file to each later task that declared it. Called with the state lock held.
write_graph() {
	local tmp="$COMPSS_GRAPH.tmp.$$"
	awk -v app="$COMPSS_APP" '
		BEGIN { split("#0000ff #ff0000 #ffff00 #00ff00 #ff00ff #00ffff #808080 #ff8000 #8000ff #008000", col, " ") }
		FILENAME ~ /events$/ && $1 == "S" { sig = $5
			if (!(sig in ci)) { ci[sig] = ++nc; osig[nc] = sig }
			node[++nn] = $2; nsig[$2] = sig }
		FILENAME ~ /access$/ { job = $1; f = $0; sub(/^[^ ]+ [^ ]+ /, "", f)
			if (f in writer && writer[f] != job) edge[writer[f] " -> " job] = 1
			if ($2 == "W") writer[f] = job }
		END {
			gsub(/"/, "\\\"", app)
			print "digraph {"
			print "  ranksep=0.20;"
			print "  node[height=0.75];"
			printf "  label=\"%s\";\n", app
			for (i = 1; i <= nn; i++) {
				c = col[(ci[nsig[node[i]]] - 1) % 10 + 1]
				printf "  %s[shape=circle, style=filled fillcolor=\"%s\" fontcolor=\"#000000\"];\n", node[i], c
			}
			for (e in edge) printf "  %s;\n", e
			print "  subgraph cluster_legend {"
			print "    label=\"Legend\";"
			for (i = 1; i <= nc; i++) {
				s = osig[i]; gsub(/"/, "\\\"", s)
				printf "    legend%d[label=\"%s\", shape=box, style=filled fillcolor=\"%s\"];\n", i, s, col[(i - 1) % 10 + 1]
			}
			print "  }"
			print "}"
		}' "$COMPSS_STATE/events" "$COMPSS_STATE/access" > "$tmp"
	mv -f "$tmp" "$COMPSS_GRAPH"
}

# Runs "$@" with the state lock held
with_lock() {
	(
		flock 9
		"$@"
	) 9>>"$COMPSS_STATE/lock"
}
